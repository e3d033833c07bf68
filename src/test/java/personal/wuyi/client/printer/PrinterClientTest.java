/*
 * Prints through PrinterClient to real CUPS queues and checks the result by reading the file that
 * the test queue writes. Before sending a job, print deletes that file, so anything found there
 * afterwards can only come from that job. It then polls until the file holds exactly the bytes
 * sent, or until the wait runs out.
 */
package personal.wuyi.client.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against the CUPS queues that scripts/start-servers.sh sets up: "testprinter" prints into
 * /var/spool/client-test/testprinter.out, "rejectingprinter" refuses jobs.
 */
public class PrinterClientTest {
    private static final File OUTPUT = new File("/var/spool/client-test/testprinter.out");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PrinterClient client = new PrinterClient();

    @Test
    public void listsTheQueue() {
        assertTrue(client.getListAllPrinters().contains("testprinter"));
    }

    @Test
    public void printsPdfAndTextFiles() throws Exception {
        // A minimal PDF and a plain text file: both must arrive byte for byte, whatever the file
        // type.
        print("pdf", "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\ntrailer << /Root 1 0 R >>\n%%EOF\n");
        print("txt", "Hello, printer\n");
    }

    private void print(String suffix, String content) throws Exception {
        byte[] bytes = content.getBytes(StandardCharsets.US_ASCII);
        File file = tmp.newFile("doc." + suffix);
        Files.write(file.toPath(), bytes);
        Files.deleteIfExists(OUTPUT.toPath());
        client.printPdfFile(file.getPath(), "testprinter");
        // Up to 100 checks 200 ms apart, about 20 seconds, because the queue writes its output
        // after printPdfFile has returned.
        for (int i = 0; i < 100 && !(OUTPUT.exists() && Arrays.equals(bytes, Files.readAllBytes(OUTPUT.toPath()))); i++) {
            Thread.sleep(200);
        }
        // Asserting again after the loop makes a timeout fail with a byte comparison.
        assertArrayEquals(bytes, Files.readAllBytes(OUTPUT.toPath()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void emptyPrinterNameIsRefused() throws Exception {
        client.printPdfFile(tmp.newFile().getPath(), "");
    }

    @Test(expected = IOException.class)
    public void refusedJobIsReported() throws Exception {
        client.printPdfFile(tmp.newFile().getPath(), "rejectingprinter");
    }

    @Test
    public void nameMustMatchAPrinterExactly() throws Exception {
        Files.deleteIfExists(OUTPUT.toPath());
        try {
            // A prefix of an existing printer name must not match. The output file, deleted
            // beforehand, must still be absent, which shows that nothing was printed.
            client.printPdfFile(tmp.newFile().getPath(), "testprint");
            fail("no printer is named testprint");
        } catch (IOException e) {
            assertFalse(OUTPUT.exists());
        }
    }
}
