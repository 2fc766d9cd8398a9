/*
 * Tests two directory-listing helpers in PersistenceUtils against a scratch store under the ecn4
 * home's build/test-store directory. TestNG runs setUp before and tearDown after each test method,
 * so every test starts from a freshly created directory and leaves nothing behind. Each test fills
 * the directory with known entries and checks the raw listing count first. Only then does it
 * assert how many entries the helper returns, so a wrong helper count cannot come from a
 * half-built fixture.
 */
package com.talbero.ecn4.esb.mule.persistence;

import com.talbero.ecn4.Ecn4TestCase;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public final class PersistenceUtilsSaTestSuite extends Ecn4TestCase {

    /**
     * Built once per test instance from the static path below; static fields are initialized
     * before any instance field, so the path is already set here.
     */
    private final File _persistenceDir = new File(TEST_PERSISTENCE_DIR_PATH);

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        // Base setup runs first, then the store directory is created, so each test sees it present
        // and empty.
        super.setUp();

        // Prepare test store
        PersistenceUtils.createStoreDirectory(_persistenceDir);
    }

    @Test
    public void testAllMatchingFiles() {

        try {
            // Paths are canonicalized by newFile; createNewFile returns false if the entry already
            // exists, so leftovers from an earlier run fail this assertion.
            File fileOne = newFile(_persistenceDir, "test-matching-file.1.txt");
            boolean fileOneCreated = fileOne.createNewFile();
            assertTrue("file not created", fileOneCreated);

            File fileTwo = newFile(_persistenceDir, "test-matching-file.2.txt");
            boolean fileTwoCreated = fileTwo.createNewFile();
            assertTrue("file not created", fileTwoCreated);

            File fileThree = newFile(_persistenceDir, "test-matching-file.3.txt");
            boolean fileThreeCreated = fileThree.createNewFile();
            assertTrue("file not created", fileThreeCreated);

            File fileFour = newFile(_persistenceDir, "test-matching-file.4.txt");
            boolean fileFourCreated = fileFour.createNewFile();
            assertTrue("file not created", fileFourCreated);

            File fileFive = newFile(_persistenceDir, "test-matching-file.5.txt");
            boolean fileFiveCreated = fileFive.createNewFile();
            assertTrue("file not created", fileFiveCreated);

            File fileSix = newFile(_persistenceDir, "test-matching-file.6.txt");
            boolean fileSixCreated = fileSix.createNewFile();
            assertTrue("file not created", fileSixCreated);

            // These names begin "test-unm", so they do not match the "test-match*" pattern used
            // below.
            File unmatchingFileOne = newFile(_persistenceDir, "test-unmatching-file.1.txt");
            boolean unmatchingFileOneCreated = unmatchingFileOne.createNewFile();
            assertTrue("file not created", unmatchingFileOneCreated);

            File unmatchingFileTwo = newFile(_persistenceDir, "test-unmatching-file.2.txt");
            boolean unmatchingFileTwoCreated = unmatchingFileTwo.createNewFile();
            assertTrue("file not created", unmatchingFileTwoCreated);

            // Ensure that the files were created
            File[] allFiles = _persistenceDir.listFiles();
            // Eight entries are expected: six matching files plus two unmatching ones.
            assertTrue(String.format("Did not find all created file: found '%s'", Arrays.asList(allFiles)), allFiles.length == 8);

            // Of the eight entries, only the six whose names start with "test-match" should be
            // returned.
            Collection<File> matchingFiles = PersistenceUtils.allMatchingFiles(_persistenceDir, "test-match*");
            assertTrue(String.format("Did not find all matching files: found '%s'", matchingFiles), matchingFiles.size() == 6);

        } catch (IOException ioe) {
            // An IOException from canonicalizing or creating an entry is reported as a test
            // failure with its message.
            fail(String.format("Unexpected Error: %s", ioe.toString()));
        }
    }

    @Test
    public void testAllSubDirectories() {

        try {
            File dirOne = newFile(_persistenceDir, "test-dir-1");
            // mkdir returns false if the directory already exists or cannot be made, which fails
            // the assertion.
            boolean dirOneCreated = dirOne.mkdir();
            assertTrue("directory not created", dirOneCreated);

            File dirTwo = newFile(_persistenceDir, "test-dir-2");
            boolean dirTwoCreated = dirTwo.mkdir();
            assertTrue("directory not created", dirTwoCreated);

            File dirThree = newFile(_persistenceDir, "test-dir-3");
            boolean dirThreeCreated = dirThree.mkdir();
            assertTrue("directory not created", dirThreeCreated);

            File dirFour = newFile(_persistenceDir, "test-dir-4");
            boolean dirFourCreated = dirFour.mkdir();
            assertTrue("directory not created", dirFourCreated);

            File fileOne = newFile(_persistenceDir, "test-matching-file.1.txt");
            boolean fileOneCreated = fileOne.createNewFile();
            assertTrue("file not created", fileOneCreated);

            File fileTwo = newFile(_persistenceDir, "test-matching-file.2.txt");
            boolean fileTwoCreated = fileTwo.createNewFile();
            assertTrue("file not created", fileTwoCreated);

            // Ensure that files were created
            File[] allFiles = _persistenceDir.listFiles();
            // Six entries are expected: four directories and two plain files.
            assertTrue(String.format("Did not find all created file: found '%s'", Arrays.asList(allFiles)), allFiles.length == 6);

            Collection<File> allSubdirectories = PersistenceUtils.allSubDirectories(_persistenceDir);
            // Only the four directories should come back; the two plain files must be excluded.
            assertTrue(String.format("Did not find all subdirectories: found '%s'", allSubdirectories), allSubdirectories.size() == 4);

        } catch (IOException ioe) {
            fail(String.format("Unexpected Error: %s", ioe.toString()));
        }
    }


    @Override
    @AfterMethod
    protected void tearDown() throws Exception {
        // Base teardown runs before the whole store directory is deleted recursively, contents
        // included.
        super.tearDown();

        // Remove persistence directory
        FileUtils.deleteDirectory(_persistenceDir);
    }

    /**
     * Resolves the child under the parent and canonicalizes it; canonicalizing can throw
     * IOException, which the tests turn into failures.
     */
    private static File newFile(@NotNull File inParent, @NotNull String inChild) throws IOException {
        return new File(inParent, inChild).getCanonicalFile();
    }

    /**
     * For example, an ecn4 home of /opt/ecn4 on a Unix system gives /opt/ecn4/build/test-store.
     */
    private static final String TEST_PERSISTENCE_DIR_PATH = ecn4HomePath() + File.separator + "build" + File.separator + "test-store";
}
