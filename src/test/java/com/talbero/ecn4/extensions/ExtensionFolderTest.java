/*
 * Checks that extensions are loaded from a folder under ECN4_DIR and picked up again when files
 * change at runtime. settings creates a temporary ECN4_DIR with an extensions subfolder that
 * already holds a groovy file that does not compile and a groovy class that extends nothing, then
 * turns extensions on for that subfolder. The test logs a CHE in, makes it available and reads a
 * baseline job list. It then drops a groovy filter and a properties file into the folder, polling
 * filterNames until each change appears before reading the job list again. _extensionDir is set in
 * settings and every write goes into it.
 */
package com.talbero.ecn4.extensions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.xmlrdt.XmlRdtTestBase;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;
import org.w3c.dom.Document;

/**
 * Extensions in the extension folder (relative to ECN4_DIR) are loaded at start and reloaded when a file in the
 * folder changes; a broken groovy file and a groovy class that is no extension are skipped; a properties file there
 * overrides the program's resource bundles.
 */
public class ExtensionFolderTest extends XmlRdtTestBase {

    /**
     * Set once in settings, before the program starts; every file the test drops lands here.
     */
    private File _extensionDir;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        try {
            // A fresh temporary directory on each run, so no extension files left over from an
            // earlier run are loaded.
            File ecn4Dir = Files.createTempDirectory("ecn4dir").toFile();
            _extensionDir = new File(ecn4Dir, "extensions");
            // mkdir returns false if the folder already exists or cannot be made, so setup fails
            // here rather than later with a vague timeout.
            Assert.assertTrue(_extensionDir.mkdir());
            // These two files are in place before start, so the initial load meets them; the job
            // list and filter checks below only pass if loading goes on past them.
            write("Broken.groovy", "class Broken implements {");
            write("Helper.groovy", "class Helper {}");
            inSettings.put("com.talbero.ecn4.settings.ECN4_DIR", ecn4Dir.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        inSettings.put("com.talbero.ecn4.extensions.ENABLED", "true");
        // Only the folder name is given here; it matches the subfolder created above under the
        // ECN4_DIR value.
        inSettings.put("com.talbero.ecn4.extensions.DIRECTORY", "extensions");
    }

    @Test
    public void groovyFilterDroppedIntoTheFolderChangesTheJobList() throws Exception {
        // The CHE must log in and then become available (AVAL 'A') so that the job list request
        // can come from FORM_IDLE.
        send("<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='150'><user AVAL='L' PGRM='CHE' LOGN='1234'><pool name='UNASSIGNED'/></user></che></message>");
        assertForm(send("<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'><che CHID='150'><user AVAL='A' PGRM='CHE' LOGN='1234'/></che></message>"), "FORM_IDLE");
        Document jobs = send("<message type='2724' formId='FORM_IDLE' MSID='8'><che CHID='150'><joblist fromEQID='' size='5'/></che></message>");
        // Baseline with the default filter: two jobs. The later count of 1 shows that the groovy
        // filter took effect.
        Assert.assertEquals(xpath(jobs, "count(//job)"), "2");

        // The filter accepts only what the default filter accepts and also requires moveKind LOAD;
        // its getName value 'loadOnly' is what the filterType attribute selects.
        write("LoadOnlyFilter.groovy",
              "import com.talbero.ecn4.model.impl.*\n"
              + "class LoadOnlyFilter extends com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter {\n"
              + "  boolean accept(Che che, WorkInstruction wi, List<PointOfWork> pows) { super.accept(che, wi, pows) && wi.moveKind == 'LOAD' }\n"
              + "  String getName() { 'loadOnly' }\n"
              + "  String toLogString() { 'loadOnly' }\n"
              + "}\n");
        // Reloading runs on its own, so the test polls until the manager reports the new name.
        waitFor("the groovy filter", () -> filterNames().contains("loadOnly"));
        jobs = send("<message type='2724' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'><joblist fromEQID='' size='5' filterType='loadOnly'/></che></message>");
        assertForm(jobs, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(jobs, "count(//job)"), "1");
        Assert.assertEquals(xpath(jobs, "//job/container/@EQID"), "TEST0000003");

        // The properties file only renames the default filter, so the job count under 'standard'
        // stays at the baseline of 2.
        write("joblistFilters.properties", "name.default=standard\n");
        waitFor("the renamed default filter", () -> filterNames().contains("standard"));
        jobs = send("<message type='2724' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'><joblist fromEQID='' size='5' filterType='standard'/></che></message>");
        Assert.assertEquals(xpath(jobs, "//joblist/@filterType"), "standard");
        Assert.assertEquals(xpath(jobs, "count(//job)"), "2");
    }

    @NotNull
    private String filterNames() {
        // Joins every filter name followed by a space, e.g. "default loadOnly ", so callers test
        // for a name with a substring check.
        IExtensionManager<IJobListFilter> manager = context().getExtensionManagerRegistry().getJobListFilterManager();
        StringBuilder names = new StringBuilder();
        for (IJobListFilter filter : manager.getAll(context())) {
            names.append(filter.getName()).append(' ');
        }
        return names.toString();
    }

    private void write(@NotNull String inFileName, @NotNull String inContent) throws IOException {
        Files.write(new File(_extensionDir, inFileName).toPath(), inContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The condition is checked before the deadline, so one that is already true returns at once;
     * otherwise it polls every 200 ms and fails the test after 20000 ms.
     */
    private static void waitFor(@NotNull String inWhat, @NotNull java.util.function.BooleanSupplier inCondition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!inCondition.getAsBoolean()) {
            Assert.assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for " + inWhat);
            Thread.sleep(200);
        }
    }
}
