package app.remote;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept per thread: each thread has its own context, and so its own map.
 */
public class ThreadContext {
	private static final ThreadLocal<ThreadContext> contexts = ThreadLocal.withInitial(ThreadContext::new);

	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Returns the context of the calling thread.
	 */
	public static ThreadContext getInstance() {
		return contexts.get();
	}

	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void remove(String key) {
		values.remove(key);
	}
}
