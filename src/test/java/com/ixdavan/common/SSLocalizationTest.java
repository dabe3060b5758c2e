/*
 * Robolectric tests of SSLocalization.refresh, which takes a strings.xml document, with strings
 * read back through resources wrapped by Restring. One test covers escapes, empty values and
 * strings left out; the other checks that a document that fails to parse leaves the strings loaded
 * before it.
 */
package com.ixdavan.common;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.ixdavan.common.utils.SSLocalization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dev.b3nedikt.restring.Restring;

/** Restring keeps what is put into it statically: this class has its own Robolectric sandbox. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ixdavan.common.sandbox.sslocalizationtest")
public class SSLocalizationTest {

    /**
     * Wraps the application again on each call so every read goes through Restring's resources.
     */
    private static Resources wrappedResources() {
        return Restring.wrapContext(RuntimeEnvironment.getApplication()).getResources();
    }

    @Test
    public void refreshedStringsAreServedByTheWrappedResources() {
        // In the XML the value is quoted and holds backslash-n, and the expected text shows the
        // quotes dropped and the escape turned into a newline.
        SSLocalization.refresh("<resources><string name=\"app_name\">\"Sushi\\nShop\"</string>"
                + "<string name=\"annuler\"></string></resources>");

        Resources resources = wrappedResources();
        assertEquals("Sushi\nShop", resources.getString(R.string.app_name));
        // an empty value overrides nothing, and strings not sent keep the app's own text
        assertEquals("Annuler", resources.getString(R.string.annuler));
        assertEquals("Ajouter", resources.getString(R.string.ajouter));
    }

    @Test
    public void malformedDocumentKeepsTheStringsInPlace() {
        SSLocalization.refresh("<resources><string name=\"ok\">D'accord</string></resources>");
        // This document lacks its closing resources tag, so it cannot be parsed.
        SSLocalization.refresh("<resources><string name=\"ok\">Valider</string>");

        assertEquals("D'accord", wrappedResources().getString(R.string.ok));
    }
}
