package content.util;

/**
 * 按名字（"type.name"）从应用的 R 类读取资源 id。
 */
public class ResourceIdManager {

	public static final String LOGTAG = "ResourceIdManager";

	private static ResourceIdManager instance;

	private Class<?> rClass;

	public static synchronized ResourceIdManager getInstance() {
		if (instance == null) {
			instance = new ResourceIdManager();
		}
		return instance;
	}

	public void init(String rClassName) {
		try {
			rClass = Class.forName(rClassName);
		} catch (ClassNotFoundException e) {
			// rClass stays null, so isGc stays true and getId returns 0.
			Log.e(LOGTAG, "R class not found: " + rClassName);
		}
	}

	/**
	 * @param name "type.name"，如 "string.app_name"
	 * @return R 中该资源的 id，找不到时为 0
	 */
	public int getId(String name) {
		// A name without a dot makes substring throw. Calling this before init fails on the null
		// rClass. Both end in the catch and return 0.
		int dot = name.indexOf('.');
		try {
			// "string.app_name" loads the nested class R$string and reads its static field
			// app_name.
			Class<?> typeClass = Class.forName(rClass.getName() + "$"
					+ name.substring(0, dot));
			return typeClass.getField(name.substring(dot + 1)).getInt(null);
		} catch (Exception e) {
			Log.e(LOGTAG, "no resource " + name + ": " + e);
			return 0;
		}
	}

	/**
	 * 本进程中还没有 init 过，即应用的数据已被回收
	 */
	public boolean isGc() {
		return rClass == null;
	}
}
