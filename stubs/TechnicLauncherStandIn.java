// Stand-in for the Technic launcher, a host program that can't be had here: it does not launch
// anything, it only writes the arguments it was started with, one a line, to launched.txt in its
// working folder.
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public final class TechnicLauncherStandIn {
 public static void main(String[] args)throws Exception{Files.write(Paths.get("launched.txt"),Arrays.asList(args));}
}
