/*
 * Looks up and calls a method by name through Spring's MethodInvoker, on either a given object or
 * a class named by string. Both public entry points only set the target, then share one private
 * helper that sets the method name and arguments, resolves the match and invokes it.
 */
package com.ai.ipu.basic.reflect;

import org.springframework.util.ClassUtils;
import org.springframework.util.MethodInvoker;

/**
 * 反射工具，按方法名和参数查找并调用方法
 */
public class ReflectUtil {

	/** 调用对象的实例方法 */
	public static Object invokeMethod(Object target, String methodName, Object[] args) throws Exception {
		MethodInvoker invoker = new MethodInvoker();
		invoker.setTargetObject(target);
		return invoke(invoker, methodName, args);
	}

	/** 调用类的静态方法 */
	public static Object invokeStaticMethod(String className, String methodName, Object[] args) throws Exception {
		MethodInvoker invoker = new MethodInvoker();
		// A null class loader makes Spring's ClassUtils fall back to its default loader, and an
		// unknown class name throws ClassNotFoundException.
		invoker.setTargetClass(ClassUtils.forName(className, null));
		return invoke(invoker, methodName, args);
	}

	private static Object invoke(MethodInvoker invoker, String methodName, Object[] args) throws Exception {
		invoker.setTargetMethod(methodName);
		invoker.setArguments(args);
		// prepare must run before invoke, because it resolves the method from its name and the
		// argument types.
		invoker.prepare();
		return invoker.invoke();
	}
}
