package dralalio.launcher;

import android.graphics.Typeface;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowTypeface;

/** The system's font loading: a file without a TrueType or OpenType header is refused, as Android does; Robolectric's legacy typeface takes any file. */
@Implements(value = Typeface.class, shadowPicker = ShadowHostTypeface.Picker.class)
public class ShadowHostTypeface extends ShadowLegacyTypeface {
    /** Robolectric picks its Typeface shadow by the graphics mode; the tests run the legacy one. */
    public static class Picker implements ShadowPicker<ShadowTypeface> {
        @Override
        public Class<? extends ShadowTypeface> pickShadowClass() {
            return ShadowHostTypeface.class;
        }
    }

    @Implementation
    protected static Typeface createFromFile(File file) {
        String magic;
        try (InputStream in = new FileInputStream(file)) {
            magic = new String(in.readNBytes(4), StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            magic = "";
        }
        if (!Arrays.asList("\u0000\u0001\u0000\u0000", "OTTO", "true", "ttcf").contains(magic)) {
            throw new RuntimeException("Font asset not found " + file.getPath());
        }
        return ShadowLegacyTypeface.createFromFile(file);
    }
}
