package com.obrivio.common.util.helper;

import com.obrivio.common.exception.LogicException;
import com.obrivio.common.exception.SystemException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.MessageFormat;

/**
 A small class that provides methods for dynamic classes instantiation.
 */
public class ClassHelper {

// -----------------------------------------------------------------------------------------------
//  Constructors
// -----------------------------------------------------------------------------------------------


    /**
     Constructor is made private to prevent from instantiating.
     */
    private ClassHelper() {
    }


// -----------------------------------------------------------------------------------------------
//  Methods
// -----------------------------------------------------------------------------------------------


    /**
     Loads the Class with the specified name.
     @param className Name of the loading Class.
     @return Loaded Class.
     @throws SystemException If failed to load Class.
     */
    public static final Class loadClass(String className) throws SystemException {

        // Three loaders are tried in order: the thread context loader, the loader of ClassHelper,
        // then the system loader. Only a failure at the last step reaches the caller, as
        // SystemException.
        try {
            ClassLoader cl1 = Thread.currentThread().getContextClassLoader();
            Class oClass = null;

            if (cl1 != null) {
                try {
                    oClass = cl1.loadClass(className);
                } catch (ClassNotFoundException ce) {
                } // We must try the next class loader
            }

            if (oClass == null) {
                ClassLoader cl2 = ClassHelper.class.getClassLoader();

                // getClassLoader() returns null for classes from the bootstrap loader, hence the
                // check.
                if (cl2 != null) {
                    try {
                        oClass = cl2.loadClass(className);
                    } catch (ClassNotFoundException ce) {
                    } // We must try the next class loader
                }
            }

            if (oClass == null) {
                ClassLoader cl3 = ClassLoader.getSystemClassLoader();
                // Not caught here: a ClassNotFoundException from the system loader goes to the
                // outer catch.
                oClass = cl3.loadClass(className);
            }

            return oClass;

        } catch (ClassNotFoundException e) {
            throw new SystemException(e, "Can't load class [" + className + "]");
        }
    }


    /**
     Instaciates the Class with the specified name.
     @param cName Name of the instaciating Class.
     @param clazz Class that instanciating Class must extend.
     @return Instanciated object
     @throws SystemException If error occured during instaciating
     @throws LogicException if instaciated object is not the descendant of the clazz
     @see java.lang.Class#getConstructor(java.lang.Class[])
     @see java.lang.reflect.Constructor#newInstance(java.lang.Object[])
     */
    public static final Object instantiate(String cName, Class[] paramClasses, Object[] params, Class clazz) throws LogicException, SystemException {
        Object obj = instantiate(cName, paramClasses, params);
        // The object is created before the type check, so its constructor has already run when
        // LogicException is thrown.
        if (!clazz.isInstance(obj)) {
            throw new LogicException("Class " + cName + " is of incorrect class");
        }
        return obj;
    }


    /**
     Instaciates the Class with the specified name, and parameters.
     @param clName Name of the Class.
     @param paramClasses Constructor parameters.
     @param params Parameters passed to constructor.
     @return Instanciated Object.
     @throws SystemException If error occured during instaciating.
     @throws LogicException If lengths of param and paramClassses arrays are not the same.
     @see java.lang.Class#getConstructor(java.lang.Class[])
     @see java.lang.reflect.Constructor#newInstance(java.lang.Object[])
     */
    public static final Object instantiate(String clName, Class[] paramClasses, Object[] params) throws LogicException, SystemException {
        Class clazz = loadClass(clName);
        try {
            if (paramClasses != null) {
                // getConstructor finds only public constructors whose declared parameter types
                // equal paramClasses exactly.
                Constructor clazzConstructor = clazz.getConstructor(paramClasses);

                if (params == null) {
                    // With no params, every argument is null. A primitive parameter then makes
                    // newInstance throw IllegalArgumentException, reported as SystemException.
                    Object[] obj = new Object[paramClasses.length];
                    return clazzConstructor.newInstance(obj);
                } else if (params.length == paramClasses.length) {
                    return clazzConstructor.newInstance(params);
                } else {
                    // This LogicException is not among the caught types below, so it reaches the
                    // caller unwrapped.
                    throw new LogicException("lengths of param and paramClassses arrays must be the same");
                }
            } else {
                // Without paramClasses, the constructor is chosen from the runtime classes of
                // params.
                return instantiate(clName, params);
            }
        } catch (NoSuchMethodException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (SecurityException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (InstantiationException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (IllegalAccessException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (IllegalArgumentException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (InvocationTargetException e) {
            // Unwrapped so that the cause is the constructor's own exception, not the reflection
            // wrapper.
            throw new SystemException(e.getTargetException(), "Can't instaciate class");
        }
    }


    /**
     Instaciates the Class with the specified name.
     @param nameclass Name of the instaciating Class.
     @param clazz Class that instanciating Class must extend.
     @return Instanciated Object.
     @throws SystemException If error occured during instaciating.
     @throws LogicException If instaciated Object is not the descendant of the clazz.
     @see java.lang.Class#newInstance()
     */
    public static final Object instantiate(String nameclass, Object[] params, Class clazz) throws LogicException, SystemException {
        Object obj = instantiate(nameclass, params);
        if (!clazz.isInstance(obj)) {
            throw new LogicException("Class " + nameclass + " is of incorrect class");
        }
        return obj;
    }


    /**
     Instaciates the Class with the specified name.
     Parameters given are considered as parameters to call constructor.
     @param name Name of the instaciating Class.
     @param params Parameters passed to the Constructor.
     @return Instanciated Object.
     @throws SystemException If error occured during instaciating.
     @see java.lang.Class#newInstance()
     */
    public static final Object instantiate(String name, Object[] params) throws SystemException {
        Class clazz = loadClass(name);
        try {
            if (params != null) {
                Class[] cl = new Class[params.length];
                for (int i = 0; i < params.length; i++) {
                    // Types come from runtime classes, which must equal the declared types
                    // exactly. An Integer argument will not find a constructor taking int, Number
                    // or Object.
                    cl[i] = params[i].getClass();
                }
                Constructor clazzConstructor = clazz.getConstructor(cl);
                return clazzConstructor.newInstance(params);
            } else {
                // A null params array uses the public no-argument constructor.
                return clazz.newInstance();
            }
        } catch (NoSuchMethodException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (SecurityException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (InstantiationException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (IllegalAccessException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (IllegalArgumentException e) {
            throw new SystemException(e, "Can't instaciate class");
        } catch (InvocationTargetException e) {
            throw new SystemException(e.getTargetException(), "Can't instaciate class");
        }
    }


    /**
     Invoke the method of the specified instance.
     Types of the parameters are constructed dynamically (by object runtime type).
     @param instance Instance this method is invoked on.
     @param name Name of the method.
     @param parameters Parameters passed to the method.
     @return Value returned by the method.
     @throws SystemException
     @see #invoke(Object, String, Class[], Object[]) 
     @see java.lang.reflect.Method#invoke(java.lang.Object, java.lang.Object[])
     */
    public static final Object invoke(Object instance, String name, Object[] parameters) throws SystemException {
        Class[] parameterTypes;

        // Null or empty parameters map to an empty type array, which selects a method with no
        // arguments.
        if (parameters != null && parameters.length != 0) {
            parameterTypes = new Class[parameters.length];

            for (int i = 0; i < parameters.length; i++)
                parameterTypes[i] = parameters[i].getClass();
        } else {
            parameterTypes = new Class[0];
        }

        return invoke(instance, name, parameterTypes, parameters);
    }


    /**
     Invoke the method of the specified instance.
     @param instance Instance this method is invoked on.
     @param name Name of the method.
     @param parameterTypes Types of the parameters.
     @param parameters Parameters passed to the method.
     @return Value returned by the method.
     @throws SystemException
     @see java.lang.reflect.Method#invoke(java.lang.Object, java.lang.Object[])
     */
    public static final Object invoke(Object instance, String name, Class[] parameterTypes, Object[] parameters) throws SystemException {
        if (instance == null || StringHelper.isEmpty(name))
            throw new IllegalArgumentException("Object to invoke method on can't be null, method name can't be empty.");

        // Lengths are compared only when both arrays are given.
        if (parameterTypes != null && parameters != null)
            if (parameterTypes.length != parameters.length)
                throw new IllegalArgumentException("Different length of arrays with parameter types and parameters itself.");

        Class cl = instance.getClass();

        try {
            // getMethod finds public methods only, including inherited ones, and treats null
            // parameterTypes as no parameters.
            Method method = cl.getMethod(name, parameterTypes);

            if (parameters == null)
                parameters = new Object[0];

            return method.invoke(instance, parameters);

        } catch (NoSuchMethodException e) {
            throw new SystemException(e, "Can't invoke method.");
        } catch (SecurityException e) {
            throw new SystemException(e, "Can't invoke method.");
        } catch (IllegalAccessException e) {
            throw new SystemException(e, "Can't invoke method.");
        } catch (IllegalArgumentException e) {
            throw new SystemException(e, "Can't invoke method.");
        } catch (InvocationTargetException e) {
            // Unwrapped so that the cause is the exception thrown by the invoked method itself.
            throw new SystemException(e.getTargetException(), "Exception occured inside the method.");
        }
    }


    /**
     Find the resource with given name.
     @param res Name of the resource.
     @return URL resource.
     */
    public static final URL getResource(String res) {
        // Tries the same loaders, in the same order, as loadClass. Returns null when none of them
        // finds the resource.
        URL url;

        ClassLoader loader;

        try {

            // Try the context class loader
            loader = Thread.currentThread().getContextClassLoader();

            if (loader != null) {
                url = loader.getResource(res);
                if (url != null)
                    return url;
            }

            // Try the class loader
            loader = ClassHelper.class.getClassLoader();

            if (loader != null) {
                url = loader.getResource(res);
                if (url != null)
                    return url;
            }

        } catch (Throwable t) {
        }

        // Try System class loader
        return ClassLoader.getSystemResource(res);
    }


    /**
     Returns method from the object.
     @param object Object to get method from,
     @param methodName Method's name.
     @param paramTypes Types of the method's arguments.
     @return Method itself. Never null.
     @throws SystemException
     */
    public static final Method getMethod(Object object, String methodName, Class[] paramTypes) throws SystemException {

        if (object == null)
            throw new IllegalArgumentException("Object to find method in, can't be null");

        if (StringHelper.isEmpty(methodName))
            throw new IllegalArgumentException("Method name can't be null or empty");

        try {
            // Any failure, including a missing or non-public method, is wrapped in
            // SystemException. This is why the result is never null.
            return object.getClass().getMethod(methodName, paramTypes);
        } catch (Exception e) {
            throw new SystemException(
                    e,
                    new StringBuffer("Can't get method '").append(methodName).append("' from object (").append(object.getClass().getName()).append(")").toString()
            );
        }
    }


    /**
     Returns name of setter for property.
     For example: for 'property' it'll return 'setProperty'.
     @param property Name of property setter to be returned for.
     @return Setter for property.
     @throws IllegalArgumentException If property name is null or empty.
     */
    public static final String createSetterName(String property) {

        if (StringHelper.isEmpty(property))
            throw new IllegalArgumentException("Can't construct setter name");

        char[] tmp = property.toCharArray();

        // Only the first character is upper-cased: "url" gives "setUrl" and "xValue" gives
        // "setXValue".
        tmp[0] = Character.toUpperCase(tmp[0]);

        return new StringBuffer("set").append(new String(tmp)).toString();
    }


    /**
     Returns name of getter for property.
     For example: for 'property' it'll return 'getProperty'.
     @param property Name of property getter to be returned for.
     @return Getter for property.
     @throws IllegalArgumentException If property name is null or empty.
     */
    public static final String createGetterName(String property) {

        if (StringHelper.isEmpty(property))
            throw new IllegalArgumentException("Can't construct getter name");

        char[] tmp = property.toCharArray();

        // Always builds a "get" name. A boolean "is" getter is never produced.
        tmp[0] = Character.toUpperCase(tmp[0]);

        return new StringBuffer("get").append(new String(tmp)).toString();
    }


    /**
     Returns the class of the argument which corresponds to the name setter.
     For example: for the setProperty(String arg) method will return the String.class.
     @param obj An instance which process the setter.
     @param property Property name (without "set" prefix).
     @return Argument of the setter.
     @throws NoSuchMethodException If setter for property can't be found.
     @throws IllegalArgumentException If obj is null.
     */
    public static final Class getSetterParameterType(Object obj, String property) throws NoSuchMethodException {

        if (obj == null)
            throw new IllegalArgumentException("Specified instance is null");

        String sName = createSetterName(property);

        // getMethods() returns public methods, including inherited ones, in no fixed order.
        Method[] methods = obj.getClass().getMethods();

        for (int i = 0; i < methods.length; i++) {

            Method method = methods[i];

            // The first one-argument method with the setter's name wins. With overloaded setters,
            // which one is returned depends on that order.
            if (method.getName().equals(sName) && method.getParameterTypes().length == 1)
                return method.getParameterTypes()[0];
        }

        throw new NoSuchMethodException(
                MessageFormat.format(EMSG_TMPL_SETTER_MISSING, new Object[] {obj.getClass(), property})
        );
    }


    /**
     Returns the field type.
     @param obj Object to get field from.
     @param field Field name.
     @return Field's type.
     @throws NoSuchFieldException
     */
    public static final Class getFieldType(Object obj, String field) throws NoSuchFieldException {

        if (obj == null)
            throw new IllegalArgumentException("Specified instance is null");

        if (StringHelper.isEmpty(field))
            throw new IllegalArgumentException("Invalid field's name");

        // getDeclaredField searches only the object's own class, not its superclasses, and also
        // finds private fields.
        Field f = obj.getClass().getDeclaredField(field);

        return f.getType();
    }


    /**
     Returns object class name (without package prefix).
     @param obj Instance.
     @return Class name.
     */
    public static final String getClassName(Object obj) {
        // A null object gives the text "null" instead of an exception.
        if (obj == null) return "null";

        return getClassName(obj.getClass());
    }


    /**
     Returns class name (without package prefix).
     @param clazz Instance.
     @return Class name.
     */
    public static final String getClassName(Class clazz) {
        if (clazz == null) return "null";

        String fullName = clazz.getName();
        int lastDotIndex = fullName.lastIndexOf('.');

        // For example, "java.util.Map$Entry" gives "Map$Entry". A class in the default package has
        // no dot and is returned whole.
        return (lastDotIndex == -1 ? fullName : fullName.substring(lastDotIndex + 1));
    }


// -----------------------------------------------------------------------------------------------
//  Constants
// -----------------------------------------------------------------------------------------------

    /**
     Error message template. Setter for property can't be found.
     */
    private static final String EMSG_TMPL_SETTER_MISSING = "Setter for property can't be found (Class:{0}; prop:{1})";
}
