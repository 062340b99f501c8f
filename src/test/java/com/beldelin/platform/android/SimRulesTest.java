/*
 * Checks the IMSI helpers and the order-ext JSON builder without any Android setup.
 * ImsiUtil.getLineNumber turns an IMSI into a seven-digit number segment, or null.
 * BeldelinUtil.getSimTypeByImsi returns 1, 2, 3 or 0 from the operator code. listToJson joins key
 * and value fragments into one object.
 */
package com.beldelin.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.beldelin.platform.android.common.ImsiUtil;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class SimRulesTest {

	@Test
	public void chinaMobileImsisMapToTheirNumberSegment() {
		assertEquals("1395123", ImsiUtil.getLineNumber("460001234567890"));
		assertEquals("1360123", ImsiUtil.getLineNumber("460001236567890"));
		assertEquals("1341234", ImsiUtil.getLineNumber("460020123456789"));
		assertEquals("1881234", ImsiUtil.getLineNumber("460078123456789"));
		// An IMSI with another operator code, or one too short to hold the needed digits, gives
		// null.
		assertNull(ImsiUtil.getLineNumber("460011234567890"));
		assertNull(ImsiUtil.getLineNumber("46000"));
	}

	@Test
	public void simTypeFollowsTheOperatorCode() {
		assertEquals(1, BeldelinUtil.getSimTypeByImsi("460021234567890"));
		assertEquals(2, BeldelinUtil.getSimTypeByImsi("460061234567890"));
		assertEquals(3, BeldelinUtil.getSimTypeByImsi("460111234567890"));
		// An IMSI outside the listed operator codes, and an empty string, both give 0.
		assertEquals(0, BeldelinUtil.getSimTypeByImsi("310260123456789"));
		assertEquals(0, BeldelinUtil.getSimTypeByImsi(""));
	}

	@Test
	public void orderExtEntriesMakeOneJsonObject() throws Exception {
		// Each item is a key and value with the outer quotes left off. The result only parses if
		// listToJson wraps and joins them, so itemName\":\"gems must become "itemName":"gems".
		JSONObject ext = new JSONObject(BeldelinUtil.listToJson(Arrays.asList("itemName\":\"gems", "price\":\"100")));
		assertEquals("gems:100", ext.getString("itemName") + ":" + ext.getString("price"));
	}
}
