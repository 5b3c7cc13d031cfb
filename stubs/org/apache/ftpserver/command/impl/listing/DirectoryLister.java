// Stand-in for ftpserver-core's DirectoryLister, found before the jar's: the served
// library has no setShowHidden switch, which MainActivity.StartServerOnly sets.
// Lists for LIST, NLST and MLSD a folder's files or one file, through the library's
// own filters: hidden files are listed when the switch is on, else only with -a.
package org.apache.ftpserver.command.impl.listing;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;

public class DirectoryLister {

	private static boolean showHidden = false;

	public static void setShowHidden(boolean show) {
		showHidden = show;
	}

	public String listFiles(ListArgument argument,
			FileSystemView fileSystemView, FileFormater formater)
			throws IOException {
		FileFilter filter = null;
		if (!showHidden && !argument.hasOption('a')) {
			filter = new VisibleFileFilter();
		}
		if (argument.getPattern() != null) {
			filter = new RegexFileFilter(argument.getPattern(), filter);
		}

		FtpFile file;
		try {
			file = fileSystemView.getFile(argument.getFile());
		} catch (FtpException ex) {
			throw new IOException(ex);
		}
		List<? extends FtpFile> files = file.isDirectory() ? file.listFiles()
				: Collections.singletonList(file);

		StringBuilder sb = new StringBuilder();
		for (FtpFile f : files) {
			if (filter == null || filter.accept(f)) {
				sb.append(formater.format(f));
			}
		}
		return sb.toString();
	}
}
