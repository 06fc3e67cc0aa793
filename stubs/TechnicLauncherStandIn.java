// Stand-in for the Technic launcher, a host program that can't be had here: it does not launch
// anything, it only logs its arguments to the console, over 100 KB as a launcher logs, then writes
// them, one a line, to launched.txt in its working folder.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class TechnicLauncherStandIn {
 public static void main(String[] args)throws Exception{for(int i=0;i<1000;i++)System.out.println(String.join(" ",args));Files.write(Paths.get("launched.txt"),Arrays.asList(args));}
}
