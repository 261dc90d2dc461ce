package com.product.kanzmrsw.photodownloadplugin;

/**
 * The result of an AsyncTask: either its content or the string resource id of an error.
 */
public class AsyncTaskResult<T> {
	private T content;
	private boolean isError;
	private int resourceId;

	/**
	 * Private so every result comes from one of the two factories; isError then says whether
	 * content or resourceId holds the value.
	 */
	private AsyncTaskResult(T content, boolean isError, int resourceId) {
		this.content = content;
		this.isError = isError;
		this.resourceId = resourceId;
	}

	public static <T> AsyncTaskResult<T> createNormalResult(T content) {
		return new AsyncTaskResult<T>(content, false, 0);
	}

	/**
	 * Content is null here, so callers must check isError before getContent.
	 */
	public static <T> AsyncTaskResult<T> createErrorResult(int resourceId) {
		return new AsyncTaskResult<T>(null, true, resourceId);
	}

	public boolean isError() {
		return isError;
	}

	public int getResourceId() {
		return resourceId;
	}

	public T getContent() {
		return content;
	}
}
