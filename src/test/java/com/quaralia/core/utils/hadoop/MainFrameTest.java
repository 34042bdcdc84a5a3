/*
 * Drives the drop handler of MainFrame's first field directly on the Swing event thread. Dropping
 * a keytab file must put its bytes, Base64-encoded, into the second field. Later drops of another
 * file or of plain text must leave that text as it was. All steps and assertions run inside
 * invokeAndWait, so a failed assertion fails the test.
 */
package com.quaralia.core.utils.hadoop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Collections;

import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The keytab-to-Base64 window, in a real display (Xvfb where there is no screen): a file dropped on
 * the first field through its TransferHandler.
 */
class MainFrameTest
{
    /**
     * Offers only the file-list flavor and returns a one-element list whatever flavor is asked
     * for.
     */
    private static Transferable files(File file) {
        return new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor };
            }

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(DataFlavor flavor) {
                return Collections.singletonList(file);
            }
        };
    }

    @Test
    void droppedKeytabShowsBase64(@TempDir Path dir) throws Exception {
        File keytab = dir.resolve("user.keytab").toFile();
        // (byte) 200 is negative as a Java byte, so the expected text checks that raw bytes are
        // encoded unchanged.
        Files.write(keytab.toPath(), new byte[] {5, 2, 0, 1, (byte) 200 });
        File other = dir.resolve("notes.txt").toFile();
        Files.write(other.toPath(), "x".getBytes());
        SwingUtilities.invokeAndWait(() -> {
            MainFrame frame = new MainFrame();
            frame.setVisible(true);
            TransferHandler handler = frame.field1.getTransferHandler();
            assertTrue(handler.importData(new TransferHandler.TransferSupport(frame.field1, files(keytab))));
            assertEquals(Base64.getEncoder().encodeToString(new byte[] {5, 2, 0, 1, (byte) 200 }), frame.field2.getText());
            // The result of this drop is not checked, only that field2 still holds the keytab's
            // encoding.
            handler.importData(new TransferHandler.TransferSupport(frame.field1, files(other)));
            assertEquals(Base64.getEncoder().encodeToString(new byte[] {5, 2, 0, 1, (byte) 200 }), frame.field2.getText());
            // dropped plain text is no file: nothing changes
            handler.importData(new TransferHandler.TransferSupport(frame.field1, new StringSelection("some text")));
            assertEquals(Base64.getEncoder().encodeToString(new byte[] {5, 2, 0, 1, (byte) 200 }), frame.field2.getText());
            // Disposed inside the same event-thread block so no window outlives the test.
            frame.dispose();
        });
    }
}
