/* Stand-in for the UC pay SDK's answer: its type (100 init, 101 pay result) and JSON data. */
package cn.uc.paysdk.face.commons;

public class Response {

	public static final int LISTENER_TYPE_INIT = 100;
	public static final int LISTENER_TYPE_PAY = 101;

	private final int type;
	private final String data;
	private String message;

	public Response(int type, String data) {
		this.type = type;
		this.data = data;
	}

	public int getType() {
		return type;
	}

	public String getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
