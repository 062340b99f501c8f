/* Stand-in for the UC pay SDK's callback (see cn.uc.paysdk.SDKCore). */
package cn.uc.paysdk.face.commons;

public interface SDKCallbackListener {

	void onSuccessful(int id, Response response);

	void onErrorResponse(SDKError error);
}
