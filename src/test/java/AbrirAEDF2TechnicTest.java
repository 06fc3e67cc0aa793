/*
 * Tests AbrirAEDF2Technic against a launcher jar compiled from the stub source and served by a
 * local HTTP server whose address and SHA-256 go into system properties. The tests drive prepare
 * and main, then check the portable folder it leaves behind, its refusal messages, and that a
 * second prepare reuses the jar. The download counter and the served bytes are static state shared
 * with the server thread. The hash-mismatch test swaps the served bytes and puts them back itself.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.spi.ToolProvider;

import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class AbrirAEDF2TechnicTest {
  /**
   * Incremented on the server thread, so it is volatile to make those increments visible to the
   * test thread that compares counts.
   */
  static volatile int downloads;
  /**
   * launcher holds the jar bytes and never changes; served is what the server returns and may be
   * replaced temporarily so it no longer matches the published hash.
   */
  static byte[] served, launcher;
  @TempDir Path tmp;

  // Serves the stand-in launcher built from stubs/; set before AbrirAEDF2Technic loads, as it reads the properties once.
  static {
    try {
      Path classes = Files.createTempDirectory("stand-in"), jar = classes.resolve("TechnicLauncher.jar");
      tool("javac", "-d", classes.toString(), "stubs/TechnicLauncherStandIn.java");
      tool("jar", "--create", "--file", jar.toString(), "--main-class", "TechnicLauncherStandIn", "-C", classes.toString(), "TechnicLauncherStandIn.class");
      served = launcher = Files.readAllBytes(jar);
      // Port 0 lets the system pick a free port, which is read back when the URL is built.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Every request path gets the same body, and the declared length matches it exactly.
      server.createContext("/", x -> { downloads++; x.sendResponseHeaders(200, served.length); x.getResponseBody().write(served); x.close(); });
      server.start();
      System.setProperty("aedf2.technic.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/TechnicLauncher.jar");
      // The hash is taken from launcher, not served, so replacing served later produces a
      // mismatch.
      System.setProperty("aedf2.technic.sha", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(launcher)));
    } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }

  /**
   * Asserting exit code 0 makes a failed compile or jar step abort class initialisation; get()
   * throws if the JDK lacks the tool.
   */
  static void tool(String name, String... args) { assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, args)); }

  static String refusal(Path root) { return assertThrows(IOException.class, () -> AbrirAEDF2Technic.prepare(root)).getMessage(); }

  @Test void preparesPortableFolderAndPrintsJar() throws Exception {
    PrintStream out = System.out; ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try { AbrirAEDF2Technic.main(new String[] {"--preparar", tmp.toString()}); } finally { System.setOut(out); }
    // The printed path is expected to be the real path, so the expected value also resolves any
    // symlink in the temp folder's path.
    Path jar = tmp.toRealPath().resolve("TechnicLauncher-1183.jar");
    assertEquals(jar.toString(), printed.toString().trim());
    assertEquals(AbrirAEDF2Technic.MARK, Files.readString(tmp.resolve(".perfil-infinitycraft")));
    assertTrue(Files.readString(tmp.resolve("technic/settings.json")).contains("\"directory\":\"portable\""));
    assertArrayEquals(launcher, Files.readAllBytes(jar));
    int before = downloads;
    // A second prepare on an owned folder must return the same jar without another request
    // reaching the server.
    assertEquals(jar, AbrirAEDF2Technic.prepare(tmp));
    assertEquals(before, downloads);
  }

  @Test void refusesFoldersItDoesNotOwn() throws Exception {
    Files.writeString(Files.createDirectory(tmp.resolve("stray")).resolve("x"), "");
    assertEquals("Escolha uma pasta vazia para o novo Technic.", refusal(tmp.resolve("stray")));
    Files.writeString(Files.createDirectory(tmp.resolve("other")).resolve(".perfil-infinitycraft"), "outra");
    assertEquals("A pasta já pertence a outra instalação.", refusal(tmp.resolve("other")));
    // The link points at an empty folder, yet it is still refused because the chosen root is
    // itself a link.
    Files.createSymbolicLink(tmp.resolve("link"), Files.createDirectory(tmp.resolve("real")));
    assertEquals("Escolha uma pasta própria da instalação.", refusal(tmp.resolve("link")));
    Path root = tmp.resolve("own"), settings = root.resolve("technic/settings.json");
    AbrirAEDF2Technic.prepare(root);
    Files.writeString(settings, "{\"directory\":\"/outra\"}");
    assertEquals("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.", refusal(root));
    // The same key and value with whitespace and line breaks must still be accepted.
    Files.writeString(settings, "{\n \"directory\"\n :\n \"portable\"\n}");
    AbrirAEDF2Technic.prepare(root);
  }

  @Test void refusesLauncherWhoseHashDiffers() throws Exception {
    served = new byte[] {1};
    try { assertEquals("O download do site do Technic divergiu. Interrompido.", refusal(tmp)); } finally { served = launcher; }
    // After the refused download only the marker and the technic folder remain, so no jar is left
    // behind.
    String[] left = tmp.toFile().list(); Arrays.sort(left);
    assertArrayEquals(new String[] {".perfil-infinitycraft", "technic"}, left);
    Files.write(AbrirAEDF2Technic.prepare(tmp), new byte[] {1});
    assertEquals("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.", refusal(tmp));
  }

  // Needs a display (Xvfb); the test presses the dialog's own buttons.
  @Test void dialogCancelsOrStartsLauncher() throws Exception {
    // Redirecting user.home makes the default InfinityCraft folder land inside the temp folder.
    System.setProperty("user.home", tmp.toString());
    // Cancel runs first and must create nothing; OK then creates the folder. Button labels come
    // from UIManager so they match the dialog's text.
    for (String button : new String[] {"OptionPane.cancelButtonText", "OptionPane.okButtonText"}) {
      Thread main = new Thread(() -> AbrirAEDF2Technic.main(new String[0]));
      main.start(); press(UIManager.getString(button)); main.join(30000);
      assertEquals(button.contains("ok"), Files.exists(tmp.resolve("InfinityCraft")));
    }
    Path launched = tmp.resolve("InfinityCraft/Technic-AEDF2/launched.txt");
    // The launcher writes its file on its own, so this polls for up to 100 × 100 ms = 10 s.
    for (int i = 0; i < 100 && !Files.exists(launched); i++) Thread.sleep(100);
    assertEquals(Arrays.asList("-platformApiUrl", AbrirAEDF2Technic.ROOT + "platform/", "-solderApiUrl", AbrirAEDF2Technic.ROOT + "catalog/"), Files.readAllLines(launched));
  }

  static void press(String text) throws Exception {
    // Polls up to 100 times, 100 ms apart, for a showing window that has the button, then clicks
    // it on the event thread.
    for (int i = 0; i < 100; i++, Thread.sleep(100))
      for (Window w : Window.getWindows()) { JButton b = w.isShowing() ? button(w, text) : null; if (b != null) { SwingUtilities.invokeAndWait(b::doClick); return; } }
    fail("nenhum diálogo");
  }

  static JButton button(Container c, String text) {
    // Depth-first search that returns the first JButton with matching text, recursing into nested
    // containers.
    for (Component x : c.getComponents()) { JButton b = x instanceof JButton j && text.equals(j.getText()) ? j : x instanceof Container k ? button(k, text) : null; if (b != null) return b; }
    return null;
  }
}
