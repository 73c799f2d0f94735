package net.zalvovan;

/**
 * Outcome of an SDK call in the old API: com.zalvovan.Result under the name that NMUnityPlayerActivity speaks.
 */
public class Result extends com.zalvovan.Result {
	public Result(int code, String message) {
		super(code, message);
	}

	Result(String domain, int code, String message) {
		super(domain, code, message);
	}

	static Result of(com.zalvovan.Result r) {
		// Null maps to null, and the domain is kept.
		return r == null ? null : new Result(r.getDomain(), r.getCode(), r.getMessage());
	}
}
