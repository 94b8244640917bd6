/*
 * Checks ContactsManager.getValidPhoneNumber for an account whose country code is +86. Country
 * prefixes, separators and dial-prefix forms all reduce to one international number. Input that is
 * too short, too long, non-numeric or null yields an empty string.
 */
package com.mi.vtalk.contacts;

import com.mi.vtalk.business.manager.VTAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The normalisation every uploaded address-book number goes through. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRulesTest {

    @Test
    public void numbersAreNormalisedOrDropped() {
        // Bare national numbers below are expected back with this prefix, so the country code is
        // set before any call.
        VTAccountManager.getInstance().setCountryCode("+86");
        ContactsManager m = ContactsManager.getInstance();
        assertEquals("+8613800000000", m.getValidPhoneNumber(" 0086 138-0000-0000"));
        assertEquals("+8613800000000", m.getValidPhoneNumber("8613800000000"));
        assertEquals("+8613800000000", m.getValidPhoneNumber("(138) 0000 0000"));
        assertEquals("+8613800000000", m.getValidPhoneNumber("17951 138 0000 0000"));
        // The five-digit prefix is stripped here just like 17951 above, leaving the same national
        // number.
        assertEquals("+8613800000000", m.getValidPhoneNumber("1790913800000000"));
        assertEquals("+442079460958", m.getValidPhoneNumber("+44 20 7946 0958"));
        assertEquals("", m.getValidPhoneNumber("12345"));
        // Once 17951 is stripped only 1234 remains, which is too short to keep.
        assertEquals("", m.getValidPhoneNumber("17951 1234"));
        // Twenty-one digits is over the accepted length, so the number is dropped rather than
        // trimmed.
        assertEquals("", m.getValidPhoneNumber("123456789012345678901"));
        assertEquals("", m.getValidPhoneNumber("call me"));
        assertEquals("", m.getValidPhoneNumber(null));
    }
}
