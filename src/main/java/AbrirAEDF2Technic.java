/*
 * Prepares a dedicated portable folder for a launcher jar and starts that jar with custom platform
 * and catalog API URLs. main picks the folder: the path argument in --preparar mode, otherwise a
 * fixed folder under the user's home after a confirm dialog. prepare claims the folder with a
 * marker file, writes portable settings, downloads the jar if it is absent and checks its SHA-256.
 * In --preparar mode the jar path is printed; otherwise a new JVM runs the jar from its folder.
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.Locale;

import javax.swing.JOptionPane;

public final class AbrirAEDF2Technic {
 /**
  * The system properties aedf2.technic.url and aedf2.technic.sha override the download URL and
  * expected hash; MARK is the exact content the marker file must hold.
  */
 static final String ROOT="https://downloads.example/downloads/aedf2/technic-separado/api/",OFFICIAL=System.getProperty("aedf2.technic.url","https://launcher.technicpack.net/launcher4/1183/TechnicLauncher.jar"),SHA=System.getProperty("aedf2.technic.sha","1ed347b61959ffa8adb0764fa84bc1405a82a34f43277edef4f5fe3ce10d0d73"),MARK="infinitycraft-technic-aedf2-portatil-1";
 /**
  * Reads the file in 64 KiB chunks and returns the digest as lowercase hex with two digits per
  * byte, so a 32-byte digest gives 64 characters that compare with SHA by plain equals.
  */
 static String sha(Path p)throws Exception{MessageDigest d=MessageDigest.getInstance("SHA-256");try(InputStream i=Files.newInputStream(p)){byte[]b=new byte[65536];int n;while((n=i.read(b))!=-1)d.update(b,0,n);}StringBuilder s=new StringBuilder();for(byte x:d.digest())s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
 static Path prepare(Path root)throws Exception{
  // The symlink check runs before toRealPath, because resolving would hide the link; every later
  // resolve then uses the canonical root.
  root=root.toAbsolutePath().normalize();if(Files.isSymbolicLink(root))throw new IOException("Escolha uma pasta própria da instalação.");Files.createDirectories(root);root=root.toRealPath();
  // the marker file claims an empty folder for this installation
  Path marker=root.resolve(".perfil-infinitycraft");if(!Files.exists(marker,LinkOption.NOFOLLOW_LINKS)){try(DirectoryStream<Path>d=Files.newDirectoryStream(root)){if(d.iterator().hasNext())throw new IOException("Escolha uma pasta vazia para o novo Technic.");}Files.write(marker,MARK.getBytes("US-ASCII"),StandardOpenOption.CREATE_NEW);}
  else if(Files.isSymbolicLink(marker)||!new String(Files.readAllBytes(marker),"US-ASCII").equals(MARK))throw new IOException("A pasta já pertence a outra instalação.");
  Path dir=root.resolve("technic");if(Files.isSymbolicLink(dir))throw new IOException("Pasta portátil inválida.");Files.createDirectories(dir);
  // An existing settings file is kept but must still contain "directory":"portable", or the folder
  // is refused.
  Path settings=dir.resolve("settings.json");if(Files.isSymbolicLink(settings))throw new IOException("Preferências portáteis inválidas.");if(!Files.exists(settings))Files.write(settings,"{\"directory\":\"portable\"}\n".getBytes("UTF-8"),StandardOpenOption.CREATE_NEW);else if(!new String(Files.readAllBytes(settings),"UTF-8").matches("(?s).*\"directory\"\\s*:\\s*\"portable\".*"))throw new IOException("O perfil foi direcionado para outra pasta. Abra-o pela configuração escolhida.");
  Path jar=root.resolve("TechnicLauncher-1183.jar");if(Files.isSymbolicLink(jar))throw new IOException("Arquivo de launcher inválido.");
  // The download lands in a temp file in the same folder and is moved onto the jar name only after
  // its hash matches; finally removes the temp file on failure, and after a move there is nothing
  // left to delete.
  if(!Files.exists(jar)){Path t=Files.createTempFile(root,".technic-",".part");try{HttpURLConnection c=(HttpURLConnection)new URL(OFFICIAL).openConnection();c.setConnectTimeout(20000);c.setReadTimeout(45000);c.setRequestProperty("User-Agent","ModpackTool-AEDF2/1.0");try(InputStream in=c.getInputStream()){Files.copy(in,t,StandardCopyOption.REPLACE_EXISTING);}finally{c.disconnect();}if(!sha(t).equals(SHA))throw new IOException("O download do site do Technic divergiu. Interrompido.");Files.move(t,jar);}finally{Files.deleteIfExists(t);}}
  // Re-hashes on every run, so a jar that was already present is checked too.
  if(!sha(jar).equals(SHA))throw new IOException("O launcher na pasta mudou. Use a instalação existente ou escolha outra pasta vazia.");return jar;
 }
 /**
  * --preparar mode needs exactly two arguments; javaw.exe on Windows starts the launcher without a
  * console window.
  */
 public static void main(String[] args){boolean prepare=args.length==2&&args[0].equals("--preparar");try{Path root=prepare?Paths.get(args[1]):Paths.get(System.getProperty("user.home"),"InfinityCraft","Technic-AEDF2");if(!prepare&&JOptionPane.showConfirmDialog(null,"Abrir o Technic oficial em um perfil separado?\nA pasta será "+root+".\nO download vem do site do Technic.","AEDF2 no Technic",JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)return;Path jar=prepare(root);if(prepare){System.out.println(jar);return;}String exe=System.getProperty("os.name","").toLowerCase(Locale.ROOT).contains("win")?"javaw.exe":"java";new ProcessBuilder(Paths.get(System.getProperty("java.home"),"bin",exe).toString(),"-jar",jar.toString(),"-platformApiUrl",ROOT+"platform/","-solderApiUrl",ROOT+"catalog/").directory(jar.getParent().toFile()).inheritIO().start();}catch(Exception e){if(prepare)System.err.println(e.getMessage());else JOptionPane.showMessageDialog(null,e.getMessage(),"AEDF2 no Technic",JOptionPane.ERROR_MESSAGE);System.exit(1);}}
}
