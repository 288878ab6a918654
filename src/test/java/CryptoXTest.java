/*
 * Drives the CryptoX window headlessly through its own Swing components, which it reads from
 * private fields by reflection. Each test starts with a fresh temporary home folder as user.home
 * and a new CryptoX, so the file tree is rooted there. Text actions fill the two areas, key and
 * strength, click a button and poll until a result appears and the progress bar stops. File
 * actions add entries from the tree to the queue, switch to the File tab and poll the completed
 * list. Polling gives up after ten seconds.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

//Drives CryptoX through its own buttons, fields and lists, headless.
class CryptoXTest {
    //"CryptoX" encrypted with the key "secret" at 128-Bit: a fixed IV, so a wrong key always fails the padding.
    private static final String CIPHER = "o92/lxXbJNs1AHfciD5CGY+Mz0ekoIRs34qk2OQ2GGU=";
    /**
     * The exact terminal text for a failed decryption; callers clear the terminal first so that an
     * equality check is enough.
     */
    private static final String OOPS = ">> Oops! Something went wrong...\n>> Are you using the correct key and cipher strength?\n";

    /**
     * JUnit creates a new folder for each test, so files and the tree never carry over between
     * tests.
     */
    @TempDir
    File home;
    private CryptoX ui;

    @BeforeEach
    void start() {
        // Must be set before CryptoX is built, because the tree root is read from user.home when
        // the window is made, as checked in startBuildsTheWindow.
        System.setProperty("user.home", home.getPath());
        ui = new CryptoX();
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String name) throws Exception {
        Field field = CryptoX.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(ui);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms and fails the test through assertTrue once ten seconds have passed
        // without the condition holding.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    //Waits for the result of a text action, then for its thread to stop the progress bar as it ends.
    private void waitForText(BooleanSupplier done) throws Exception {
        JProgressBar progress = get("ProgressBar");
        waitFor(() -> done.getAsBoolean() && !progress.isIndeterminate());
    }

    //Types text, key and strength on the Text tab, presses the button and returns what the right area shows.
    private String press(String button, String text, String key, int strength) throws Exception {
        // Cleared first so the wait below sees this action's output and not the previous one.
        JTextArea out = get("CipherTextArea");
        out.setText("");
        this.<JTextArea>get("PlainTextArea").setText(text);
        this.<JPasswordField>get("KeyField").setText(key);
        // Strength is the combo box index: 0, 1 and 2 are 128, 192 and 256 bits.
        this.<JComboBox<?>>get("TextEncryptionStrengthComboBox").setSelectedIndex(strength);
        this.<JButton>get(button).doClick();
        waitForText(() -> !out.getText().isEmpty());
        return out.getText();
    }

    //Selects the file in the tree and presses ">>".
    private void queue(File file) throws Exception {
        // The path is only home and then the file, so the file must sit directly in the home
        // folder.
        this.<JTree>get("FileSystemTree").setSelectionPath(new TreePath(new Object[]{home, file}));
        this.<JButton>get("QueueAddButton").doClick();
    }

    //Runs Encrypt or Decrypt on the File tab and waits until n files are completed.
    private void runFiles(String button, String key, int n) throws Exception {
        // Index 1 is the File Encryption tab, which Encrypt and Decrypt act on.
        this.<JTabbedPane>get("EncryptionTabs").setSelectedIndex(1);
        this.<JPasswordField>get("KeyField").setText(key);
        this.<JButton>get(button).doClick();
        JList<File> done = get("FileCompleteList");
        // The completed list is cumulative across runs until Clear is pressed, so n counts earlier
        // runs as well.
        waitFor(() -> done.getModel().getSize() == n);
    }

    @Test
    void startBuildsTheWindow() throws Exception {
        JPanel window = get("MainWindow");
        assertEquals(window, ui.$$$getRootComponent$$$());
        assertNotNull(this.<JButton>get("LogoButton").getIcon());
        assertNotNull(this.<JLabel>get("KeyLogo").getIcon());
        JTabbedPane tabs = get("EncryptionTabs");
        assertEquals("Text Encryption", tabs.getTitleAt(0));
        assertEquals("File Encryption", tabs.getTitleAt(1));
        JComboBox<?> strength = get("TextEncryptionStrengthComboBox");
        assertEquals("128-Bit 192-Bit 256-Bit", strength.getItemAt(0) + " " + strength.getItemAt(1) + " " + strength.getItemAt(2));
        for (String part : new String[]{"KeyField", "EncryptButton", "DecryptButton", "TerminalTextArea", "ProgressBar"}) {
            assertTrue(SwingUtilities.isDescendingFrom(get(part), window), part);
        }
        assertEquals(home, this.<JTree>get("FileSystemTree").getModel().getRoot());
        // Resolved against the working directory, so tests must run from the project root.
        assertTrue(new File("src/icon.png").isFile());
    }

    @Test
    void encryptTextGivesBase64OfIvAndCipherNewEachTime() throws Exception {
        String first = press("EncryptButton", "CryptoX", "secret", 0);
        String second = press("EncryptButton", "CryptoX", "secret", 0);
        // 32 bytes are a 16-byte IV plus one 16-byte block, which holds the 7 characters of
        // "CryptoX" with padding.
        assertEquals(32, Base64.getDecoder().decode(first).length);
        // Two encryptions of the same input differ, so a new IV is chosen each time.
        assertNotEquals(first, second);
    }

    @Test
    void decryptTextRestoresThePlainTextAtEachStrength() throws Exception {
        assertEquals("CryptoX", press("DecryptButton", CIPHER, "secret", 0));
        for (int strength = 0; strength < 3; strength++) {
            // The text spans more than one block and has a non-ASCII character, testing
            // multi-block and UTF round trips at every strength.
            String cipher = press("EncryptButton", "Plain text, longer than one block: é", "secret", strength);
            assertEquals("Plain text, longer than one block: é", press("DecryptButton", cipher, "secret", strength));
        }
    }

    @Test
    void wrongKeyOrStrengthPrintsOopsAndNoPlainText() throws Exception {
        JTextArea terminal = get("TerminalTextArea");
        // Pairs with strength index i: a wrong key at 128 bits, then the right key at the wrong
        // strengths of 192 and 256 bits.
        String[] keys = {"wrong", "secret", "secret"};
        for (int i = 0; i < 3; i++) {
            terminal.setText("");
            this.<JTextArea>get("PlainTextArea").setText(CIPHER);
            this.<JPasswordField>get("KeyField").setText(keys[i]);
            this.<JComboBox<?>>get("TextEncryptionStrengthComboBox").setSelectedIndex(i);
            this.<JButton>get("DecryptButton").doClick();
            waitFor(() -> terminal.getText().equals(OOPS));
            assertEquals("", this.<JTextArea>get("CipherTextArea").getText());
        }
        File file = new File(home, "wrong.ctx");
        // The file holds the raw decoded bytes, not Base64, since file decryption reads binary.
        Files.write(file.toPath(), Base64.getDecoder().decode(CIPHER));
        terminal.setText("");
        this.<JComboBox<?>>get("TextEncryptionStrengthComboBox").setSelectedIndex(0);
        queue(file);
        // With n of 0 this wait returns at once; the real wait is for the terminal message below.
        runFiles("DecryptButton", "wrong", 0);
        waitFor(() -> terminal.getText().equals(OOPS));
    }

    @Test
    void exportWritesToTheChosenFile() throws Exception {
        JCheckBox export = get("ExportCheckBox");
        JButton destination = get("ExportDestinationButton");
        export.doClick();
        assertTrue(destination.isEnabled());
        JTextArea terminal = get("TerminalTextArea");
        this.<JButton>get("EncryptButton").doClick();
        // With export on but no file set, the terminal shows only this message and the progress
        // bar must not be left running.
        waitFor(() -> terminal.getText().equals(">> No export file was chosen!\n"));
        assertFalse(this.<JProgressBar>get("ProgressBar").isIndeterminate());
        Field exportFile = CryptoX.class.getDeclaredField("exportFile");
        exportFile.setAccessible(true);
        File file = new File(home, "export.txt");
        // Sets the destination directly instead of going through a file chooser.
        exportFile.set(ui, file);
        this.<JTextArea>get("PlainTextArea").setText("CryptoX");
        this.<JPasswordField>get("KeyField").setText("secret");
        this.<JButton>get("EncryptButton").doClick();
        // 44 is the Base64 length of 32 bytes: 11 groups of 3 bytes, each written as 4 characters.
        waitForText(() -> file.length() == 44);
        String cipher = Files.readString(file.toPath());
        assertEquals(32, Base64.getDecoder().decode(cipher).length);
        this.<JTextArea>get("PlainTextArea").setText(cipher);
        this.<JButton>get("DecryptButton").doClick();
        // Decrypting overwrites the same file with the 7 plain bytes, and nothing is shown in the
        // right area.
        waitForText(() -> file.length() == 7);
        assertEquals("CryptoX", Files.readString(file.toPath()));
        assertEquals("", this.<JTextArea>get("CipherTextArea").getText());
        export.doClick();
        assertFalse(destination.isEnabled());
        this.<JTabbedPane>get("EncryptionTabs").setSelectedIndex(1);
        assertFalse(this.<JPanel>get("ExportOptionsPanel").isVisible());
    }

    @Test
    void queueAddsAFileOnceAndNoFolder() throws Exception {
        File file = new File(home, "a.txt");
        File folder = new File(home, "folder");
        assertTrue(file.createNewFile() && folder.mkdir());
        JList<File> queued = get("FileQueueList");
        queue(file);
        // Adding the same file again and adding a folder both leave the queue unchanged.
        queue(file);
        queue(folder);
        assertEquals(1, queued.getModel().getSize());
        assertEquals(file, queued.getModel().getElementAt(0));
        queued.setSelectedIndex(0);
        this.<JButton>get("QueueRemButton").doClick();
        assertEquals(0, queued.getModel().getSize());
    }

    @Test
    void encryptFilesWritesCtxAndSkipsEncryptedOnes() throws Exception {
        File big = new File(home, "big.bin");
        File empty = new File(home, "empty.bin");
        File done = new File(home, "done.ctx");
        Files.write(big.toPath(), new byte[1300]);
        assertTrue(empty.createNewFile() && done.createNewFile());
        queue(big);
        queue(empty);
        queue(done);
        runFiles("EncryptButton", "secret", 3);
        // A 16-byte IV followed by the data padded up to whole 16-byte blocks: 1300 bytes round up
        // to 82 blocks, or 1312.
        assertEquals(16 + 1312, new File(home, "big.bin.ctx").length());
        // An empty file still gets one full padding block after the IV.
        assertEquals(16 + 16, new File(home, "empty.bin.ctx").length());
        // The already encrypted .ctx file is skipped with this message but still counts as
        // completed, which makes 3.
        assertTrue(this.<JTextArea>get("TerminalTextArea").getText().contains(">> File 3 is already encrypted.\n"));
        assertEquals(3, this.<JProgressBar>get("ProgressBar").getValue());
    }

    @Test
    void decryptFilesRestoresTheBytesAndSkipsPlainOnes() throws Exception {
        // 16 MiB from a fixed seed, large enough that decryption is still writing when the button
        // is pressed again.
        byte[] bytes = new byte[1 << 24];
        new Random(1).nextBytes(bytes);
        File big = new File(home, "big.bin");
        File empty = new File(home, "empty.bin");
        File plain = new File(home, "plain.txt");
        Files.write(big.toPath(), bytes);
        assertTrue(empty.createNewFile() && plain.createNewFile());
        queue(big);
        queue(empty);
        // After this run the completed list already holds 2, so the decrypt run below must bring
        // it to 5.
        runFiles("EncryptButton", "secret", 2);
        assertTrue(big.delete() && empty.delete());
        queue(new File(home, "big.bin.ctx"));
        queue(new File(home, "empty.bin.ctx"));
        queue(plain);
        //While big.bin is written, Decrypt is pressed again and big.bin.ctx is taken off the queue.
        JButton decrypt = get("DecryptButton");
        decrypt.doClick();
        waitFor(big::exists);
        decrypt.doClick();
        JList<File> queued = get("FileQueueList");
        queued.setSelectedIndex(0);
        this.<JButton>get("QueueRemButton").doClick();
        JList<File> done = get("FileCompleteList");
        // Three more entries are expected even though the second press and the removal happen
        // during the run, and the plain file counts although it is skipped.
        waitFor(() -> done.getModel().getSize() == 5);
        assertArrayEquals(bytes, Files.readAllBytes(big.toPath()));
        // An empty input decrypts back to an empty file, so the padding-only block is fully
        // removed.
        assertTrue(empty.isFile() && empty.length() == 0);
        assertTrue(this.<JTextArea>get("TerminalTextArea").getText().contains(">> File 3 is not encrypted.\n"));
    }

    @Test
    void clearEmptiesTheCompletedListAndProgress() throws Exception {
        File done = new File(home, "done.ctx");
        assertTrue(done.createNewFile());
        queue(done);
        // The skipped .ctx file still adds one completed entry and one step of progress, which
        // Clear then resets.
        runFiles("EncryptButton", "secret", 1);
        this.<JButton>get("clearButton").doClick();
        assertEquals(0, this.<JList<File>>get("FileCompleteList").getModel().getSize());
        assertEquals(0, this.<JProgressBar>get("ProgressBar").getValue());
    }

    @Test
    void logoShowsTheLicenceAndRestoresTheSplit() throws Exception {
        JButton logo = get("LogoButton");
        JSplitPane split = get("TextJSplitPane");
        JTextArea out = get("CipherTextArea");
        // Saved so the second click can be checked to restore the divider to this place.
        int divider = split.getDividerLocation();
        logo.doClick();
        assertTrue(out.getText().startsWith("The MIT License (MIT)"));
        // The left pane is collapsed to show the licence across the whole split.
        assertEquals(0, split.getDividerLocation());
        logo.doClick();
        assertEquals("", out.getText());
        assertEquals(divider, split.getDividerLocation());
    }
}
