/*
 * Tests that BeanHelper loads bean classes by name and fills beans from string values paired with
 * property names.
 */
package com.obrivio.common.util.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.obrivio.common.util.csv.example.Person;

import org.junit.Test;

public class BeanHelperTest {

    @Test
    public void beanClassLoadsByNameAndRejectsBlankNames() throws Exception {
        assertEquals(Person.class, BeanHelper.beanClass(Person.class.getName()));
        // The test expects an unknown class name to return null, but a null or blank name to throw
        // IllegalArgumentException.
        assertNull(BeanHelper.beanClass("com.obrivio.NoSuchBean"));
        String[] blank = {null, "  "};
        for (int i = 0; i < blank.length; i++) {
            try {
                BeanHelper.beanClass(blank[i]);
                fail("no exception for '" + blank[i] + "'");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void beanPopulateConvertsPairsByIndexAndBlanksToNull() throws Exception {
        Person p = new Person();
        p.setBirth("1990-01-01");
        p.setCode("ABC");
        // Values pair with names by index: "42" becomes the int id and the blank " " sets birth to
        // null. "XYZ" has no name, so code keeps "ABC".
        BeanHelper.beanPopulate(p, new String[] {"42", "Ann", " ", "XYZ"}, new String[] {"id", "name", "birth"});
        assertEquals(42, p.getId());
        assertEquals("Ann", p.getName());
        assertNull(p.getBirth());
        assertEquals("ABC", p.getCode());
    }
}
