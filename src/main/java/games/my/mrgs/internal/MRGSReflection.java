package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Static helpers for optional classes: failures are logged and yield null or an empty Instance,
 * unless THROW_EXCEPTIONS turns them into RuntimeException.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSReflection {

	/**
	 * Not final and package-visible, so code in this package can switch every helper from
	 * log-and-return-null to rethrow.
	 */
	static boolean THROW_EXCEPTIONS = false;

	/**
	 * Checks if a class is available on the classpath
	 * @param className fully qualified name of the class to look up
	 * @return true if the class is available, otherwise false
	 */
	public static boolean isClassExists(String className) {
		try {
			// Loading through the cache means a later getClass for a found name skips
			// Class.forName; names that were not found are not cached and get looked up again each
			// time.
			ReflectionCache.getClass(className); // pre-cache class
			return true;
		} catch (ClassNotFoundException cnfe) {
			// do nothing
		} catch (Throwable e) {
			MRGSLog.error("MRGSReflection isClassExists error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Invokes a dynamic method on a target object
	 * @param target receiver object
	 * @param method method to invoke
	 * @return method result
	 */
	public static Object invokeDynamicMethod(Object target, String method) {
		return invokeDynamicMethod(target, method, new Class[] {});
	}
	
	/**
	 * Invokes a dynamic method on a target object
	 * @param target receiver object
	 * @param method method to invoke
	 * @param types method signature
	 * @param args method arguments
	 * @return method result
	 */
	public static Object invokeDynamicMethod(Object target, String method, Class[] types, Object... args) {
		// A null args array skips this check, and the call then goes on to the reflective invoke.
		if (args != null && args.length != types.length) {
			throw new RuntimeException(String.format(
					"Number of passed types (%d) does not match number of passed arguments (%d)",
					types.length,
					args.length));
		}

		try {
			// getMethod only finds public methods, inherited ones included; a null target throws
			// here and is logged in the branch below.
			return target.getClass().getMethod(method, types).invoke(target, args);
		} catch (Exception e) {
			if (target != null) {
				MRGSLog.error(String.format(
						"[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
						target.getClass().getName(),
						method),
						e);
			} else {
				MRGSLog.error("[REFLECTION] Fail to invoke dynamic method via reflection", e);
			}
			// Without the flag, a failed call and a method that really returns null both give
			// null.
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}

	/**
	 * Invokes a static method
	 * @param className name of the class to obtain the reflection object
	 * @param method name of the method to invoke
	 * @param types method signature
	 * @param args method arguments
	 */
	public static void invokeStaticMethod(String className, String method, Class<?>[] types, Object... args) {
		if (args != null && args.length != types.length) {
			throw new RuntimeException(String.format(
					"Number of passed types (%d) does not match number of passed arguments (%d)",
					types.length,
					args.length));
		}

		try {
			// Passing null as the receiver only works for static methods; for an instance method
			// invoke fails and the error is logged.
			ReflectionCache.getClass(className).getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			MRGSLog.error(String.format(
					"[REFLECTION] Fail to invoke static method %s.%s via reflection",
					className,
					method),
					e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Invokes a static method
	 * @param className name of the class to obtain the reflection object
	 * @param method name of the method to invoke
	 * @return method result
	 */
	public static Object invokeStaticMethodWithResult(String className, String method) {
		return invokeStaticMethodWithResult(className, method, new Class[] {});
	}
	
	/**
	 * Invokes a static method
	 * @param className name of the class to obtain the reflection object
	 * @param method name of the method to invoke
	 * @param types method signature
	 * @param args method arguments
	 * @return method result
	 */
	public static Object invokeStaticMethodWithResult(String className, String method, Class<?>[] types, Object... args) {
		if (args != null && args.length != types.length) {
			throw new RuntimeException(String.format(
					"Number of passed types (%d) does not match number of passed arguments (%d)",
					types.length,
					args.length));
		}

		try {
			return ReflectionCache.getClass(className).getMethod(method, types).invoke(null, args);
		} catch (Exception e) {
			MRGSLog.error(String.format(
					"[REFLECTION] Fail to invoke static method %s.%s via reflection",
					className,
					method),
					e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}

	/**
	 * Returns the value of a static class field
	 * @param className class name
	 * @param field name to read value from
	 * @return value
	 */
	public static Object getStaticField(String className, String field) {
		try {
			return ReflectionCache.getClass(className).getField(field).get(null);
		} catch (Exception e) {
			MRGSLog.error(String.format("[REFLECTION] Fail to get static field %s.%s via reflection", className, field), e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}

	/**
	 * Returns the value of an enum
	 * @param className enum class name
	 * @param enumValue name of enum value to look for
	 * @return enum value or null, if specified enum isn't available in the given enum class
	 */
	public static Object getEnumValue(String className, String enumValue) {
		try {
			Class<?> enumClass = ReflectionCache.getClass(className);
			// For a class that is not an enum this returns null without logging; an unknown
			// constant name also returns null.
			if(!enumClass.isEnum())
				return null;

			for (Object enumObj : enumClass.getEnumConstants()) {
				if (((Enum<?>) enumObj).name().equals(enumValue)) {
					return enumObj;
				}
			}
		} catch (Exception e) {
			MRGSLog.error(String.format("[REFLECTION] Fail to get enum value %s.%s via reflection", className, enumValue), e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}

		return null;
	}
	
	/**
	 * Creates new instance of a class via default constructor
	 * @param className class name to instantiate
	 * @return reflection instance object
	 */
	@NonNull
	public static Instance createInstance(String className) {
		// Always returns an Instance; on failure getOriginalInstance() is null.
		Instance instance = new Instance();
		try {
			instance.create(ReflectionCache.getClass(className));
		} catch (Exception e) {
			MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	/**
	 * Creates new instance of a class via its declared no-argument constructor, even if it isn't public
	 * @param className class name to instantiate
	 * @return reflection instance object
	 */
	public static Instance createDeclaredInstance(String className) {
		Instance instance = new Instance();
		try {
			instance.createDeclared(ReflectionCache.getClass(className));
		} catch (Exception e) {
			MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	/**
	 * Creates new instance of a class via specified constructor
	 * @param className class name to instantiate
	 * @param types constructor signature
	 * @param args constructor arguments
	 * @return reflection instance object
	 */
	public static Instance createInstance(String className, Class<?>[] types, Object... args) {
		Instance instance = new Instance();
		try {
			instance.create(ReflectionCache.getClass(className), types, args);
		} catch (Exception e) {
			MRGSLog.error(String.format("[REFLECTION] Fail to create instance of class %s via reflection", className), e);
			if (THROW_EXCEPTIONS) {
				throw new RuntimeException(e);
			}
		}
		return instance;
	}

	/**
	 * Hashtable makes each single call synchronized, but the check and the put are separate, so
	 * two threads may both load a class and store it; both get the same result.
	 */
	static class ReflectionCache {

		private static final Map<String, Class> CLASS_CACHE = new Hashtable<>();

		static Class<?> getClass(String className) throws ClassNotFoundException {
			Class<?> clazz;
			if (CLASS_CACHE.containsKey(className)) {
				clazz = CLASS_CACHE.get(className);
			} else {
				clazz = Class.forName(className);
				CLASS_CACHE.put(className, clazz);
			}
			return clazz;
		}
	}

	@RestrictTo(RestrictTo.Scope.LIBRARY)
	public static class Instance {

		private Object mInstance = null;

		Instance() {
		}

		/**
		 * Returns the original instance of the object
		 * @return instance
		 */
		@Nullable
		public Object getOriginalInstance() {
			return mInstance;
		}

		/**
		 * Instantiates the given class via default constructor
		 * @param clazz class to be instantiated
		 */
		@SuppressWarnings("unchecked")
		private void create(Class<?> clazz) throws IllegalAccessException, InstantiationException {
			// Class.newInstance rethrows a checked exception from the constructor without wrapping
			// it, and it is then caught as Exception by the caller.
			mInstance = clazz.newInstance();
		}
		
		/**
		 * Instantiates the given class via specified constructor
		 * @param clazz class to be instantiated
		 * @param types constructor signature
		 * @param args constructor arguments
		 */
		@SuppressWarnings("unchecked")
		private void create(Class<?> clazz, Class<?>[] types, Object... args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
			mInstance = clazz.getConstructor(types).newInstance(args);
		}

		private void createDeclared(Class<?> clazz) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Needed so private or package-private no-arg constructors can be invoked.
			constructor.setAccessible(true);
			mInstance = constructor.newInstance();
		}

		/**
		 * Invokes a dynamic method on the instantiated object
		 * @param method method to invoke
		 * @param types method signature
		 * @param args method arguments
		 * @return result of the method call
		 */
		public Object invokeMethod(String method, Class<?>[] types, Object... args) {
			if (args != null && args.length != types.length) {
				throw new RuntimeException(String.format(
						"Number of passed types (%d) does not match number of passed arguments (%d)",
						types.length,
						args.length));
			}
			// Guards against creation having failed; the length check above still throws first.
			if (mInstance == null) {
				MRGSLog.error(String.format("[REFLECTION] Cannot call dynamic method %s on null-object", method));
				return null;
			}

			try {
				return mInstance.getClass().getMethod(method, types).invoke(mInstance, args);
			} catch (Exception e) {
				MRGSLog.error(String.format(
						"[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
						mInstance.getClass().getName(),
						method),
						e);
				if (THROW_EXCEPTIONS) {
					throw new RuntimeException(e);
				}
			}

			return null;
		}
	}

}
