/*
 * Tests ClassHelper's reflection helpers: loading and instantiating classes, invoking methods by
 * name, building accessor names, and finding property types and resources. The failure cases check
 * that reflection and constructor errors come back as SystemException with the original cause,
 * while arguments that don't fit together give LogicException.
 */
package com.obrivio.common.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obrivio.common.exception.LogicException;
import com.obrivio.common.exception.SystemException;
import com.obrivio.common.util.csv.example.Person;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class ClassHelperTest {

    @Test
    public void loadsAndInstantiatesClassesByName() throws Exception {
        assertEquals(ArrayList.class, ClassHelper.loadClass("java.util.ArrayList"));
        assertTrue(ClassHelper.instantiate("java.util.ArrayList", null) instanceof ArrayList);
        // The last argument is the type the new object must have; String satisfies CharSequence.
        assertEquals("abc", ClassHelper.instantiate("java.lang.String", new Object[] {"abc"}, CharSequence.class));
        // Explicit parameter types are needed to reach the Integer(int) constructor.
        assertEquals(new Integer(7), ClassHelper.instantiate("java.lang.Integer", new Class[] {int.class}, new Object[] {new Integer(7)}));
        // ArrayList(int) treats 3 as a capacity, so the list is empty.
        List list = (List) ClassHelper.instantiate("java.util.ArrayList", new Class[] {int.class}, new Object[] {new Integer(3)}, List.class);
        assertTrue(list.isEmpty());
    }

    @Test
    public void instantiateReportsEachKindOfFailure() throws Exception {
        try {
            ClassHelper.loadClass("com.obrivio.NoSuchClass");
            fail();
        } catch (SystemException expected) {
            assertTrue(expected.getCause() instanceof ClassNotFoundException);
        }
        try {
            // An ArrayList is not a String, so the helper reports wrong use with LogicException.
            ClassHelper.instantiate("java.util.ArrayList", null, String.class);
            fail();
        } catch (LogicException expected) {
        }
        try {
            // One parameter type but no arguments is also wrong use.
            ClassHelper.instantiate("java.lang.Integer", new Class[] {int.class}, new Object[0]);
            fail();
        } catch (LogicException expected) {
        }
        try {
            // Integer(String) exists but fails on "abc", so the NumberFormatException is kept as
            // the cause.
            ClassHelper.instantiate("java.lang.Integer", new Object[] {"abc"});
            fail();
        } catch (SystemException expected) {
            assertTrue(expected.getCause() instanceof NumberFormatException);
        }
    }

    @Test
    public void invokesMethodsByName() throws Exception {
        // Without explicit types, the method is found from the argument classes.
        assertEquals("abcdef", ClassHelper.invoke("abc", "concat", new Object[] {"def"}));
        assertEquals("bc", ClassHelper.invoke("abc", "substring", new Class[] {int.class}, new Object[] {new Integer(1)}));
        assertEquals("length", ClassHelper.getMethod("abc", "length", new Class[0]).getName());
        try {
            // substring(5) on a three-letter string throws inside the call, and that exception
            // becomes the cause.
            ClassHelper.invoke("abc", "substring", new Class[] {int.class}, new Object[] {new Integer(5)});
            fail();
        } catch (SystemException expected) {
            assertTrue(expected.getCause() instanceof StringIndexOutOfBoundsException);
        }
        try {
            // An empty method name is rejected before any lookup.
            ClassHelper.invoke("abc", "", null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void namesTypesAndResources() throws Exception {
        // The property name is capitalised and prefixed, so "url" gives "setUrl" and "xValue"
        // gives "getXValue".
        assertEquals("setUrl", ClassHelper.createSetterName("url"));
        assertEquals("getXValue", ClassHelper.createGetterName("xValue"));
        assertEquals(int.class, ClassHelper.getSetterParameterType(new Person(), "id"));
        assertEquals(String.class, ClassHelper.getFieldType(new Person(), "name"));
        assertEquals("HashMap", ClassHelper.getClassName(new HashMap()));
        // A null object yields the text "null" rather than an exception.
        assertEquals("null", ClassHelper.getClassName((Object) null));
        assertNotNull(ClassHelper.getResource("com/obrivio/common/util/helper/ClassHelper.class"));
        // A missing resource gives null rather than an exception.
        assertNull(ClassHelper.getResource("com/obrivio/no-such-resource.txt"));
    }
}
