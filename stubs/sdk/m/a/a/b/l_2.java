// Stand-in for outside file utilities that no registry serves: g(File) deletes the file
// (ReportReceivers drops a file with it).
package m.a.a.b;

import java.io.File;

public class l_2 {

	public static boolean g(File file) {
		return file.delete();
	}
}
