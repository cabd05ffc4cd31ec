package com.obrivio.common.util.helper;

import com.obrivio.common.exception.CommonException;
import com.obrivio.common.exception.SystemException;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtils;

/**
 Helper to manipulate beans.
 */
public final class BeanHelper {

    private BeanHelper() {
    }


    /**
     Returns class that hold bean's data.
     @param beanName Bean descriptor.
     @return Class that hold bean's data, or <b>null</b> if it can't be loaded.
     @throws CommonException
     */
    public static Class beanClass(String beanName) throws CommonException {

        // A blank name such as "  " is rejected the same way as null.
        if (beanName == null || beanName.trim().length() == 0)
            throw new IllegalArgumentException("Bean type is not defined.");

        ClassLoader loader = Thread.currentThread().getContextClassLoader();

        // With no context class loader, this falls back to the loader that loaded BeanHelper.
        if (loader == null) {
            loader = BeanHelper.class.getClassLoader();
        }

        try {
            return loader.loadClass(beanName);
        } catch (Exception e) {
            // Any load failure yields null rather than an exception, so callers must check the
            // result.
            return null;
        }
    }


    /**
     Copy values to bean.
     @param instance Instance of bean.
     @param values Values for mapping to bean.
     @param beanInfo Fields of the value. Every element describes the element with the same index in values array.
     @throws CommonException
     */
    public static void beanPopulate(Object instance, String[] values, String[] beanInfo) throws CommonException {

        if (beanInfo == null || values == null)
            return;

        // Names and values are paired by index only up to the shorter array. Extra values or extra
        // names are ignored.
        for (int k = 0, lbi = beanInfo.length, lv = values.length; k < lbi && k < lv; k++) {

            String value = values[k];

            // A value holding only whitespace is copied as null instead of being converted as
            // text.
            if (value != null && value.trim().length() == 0)
                value = null;

            try {
                // BeanUtils converts the string to the type of the property named by beanInfo[k].
                BeanUtils.copyProperty(instance, beanInfo[k], value);
            } catch (IllegalAccessException iae) {
                throw new SystemException(iae, "Failed to populate bean, access error.");
            } catch (InvocationTargetException ite) {
                throw new SystemException(ite, "Failed to populate bean, invocation error.");
            }
        }
    }
}
