/*
 * Copies EmulatorUtil's compiled class into sdk/bin/emulator.jar in a temporary folder and loads
 * it from there in a class loader of its own. getBootclasspath is then called by reflection, and
 * the test expects each comma-separated library name prefixed with that sdk folder's path.
 */
package renmeto.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EmulatorUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void bootclasspathNamesTheLibrariesUnderTheSdk() throws Exception {
        File sdk = tmp.newFolder("sdk");
        File jar = new File(sdk, "bin/emulator.jar");
        // Only bin is missing here, as newFolder already created sdk.
        jar.getParentFile().mkdir();
        String entry = "renmeto/util/EmulatorUtil.class";
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
        out.putNextEntry(new ZipEntry(entry));
        // Read from the test's own class path and written unchanged into the jar.
        InputStream in = EmulatorUtil.class.getClassLoader().getResourceAsStream(entry);
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n != -1; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        out.close();

        // A null parent leaves only the bootstrap loader above, so EmulatorUtil comes from the new
        // jar, not the test class path; it is a distinct class, hence the reflective call.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
        Object bootclasspath = loader.loadClass(EmulatorUtil.class.getName())
                .getMethod("getBootclasspath", String.class).invoke(null, "a.jar,b.jar");

        // the leading '/' goes, as before a Windows drive letter
        String sdkPath = sdk.toURI().getPath().substring(1);
        assertEquals(sdkPath + "a.jar," + sdkPath + "b.jar", bootclasspath);
        loader.close();
    }
}
