package app.remote;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * A named way of importing files. Each regular file below the imported path is imported as an
 * asset of its own: the profile is its own root visitor and the matcher of every file, and it
 * walks directories by compiling each of their entries in turn, so the compiler checks for
 * termination file by file.
 */
public class ImportProfile implements FileVisitor,FileMatcher {
	private String name;
	private String description;

	public ImportProfile(String name,String description) {

		this.name=name;
		this.description=description;
	}

	public String getName() {

		return name;
	}

	public FileVisitor getRootVisitor() {

		return this;
	}

	/**
	 * Matches regular files and directories; anything else, e.g. a missing path, is skipped.
	 */
	public FileMatcher match(FileSystemCompiler compiler,FileIterator iterator) {

		File file=iterator.getFile();

		return (file.isFile() || file.isDirectory())?this:null;
	}

	public boolean process(FileSystemCompiler compiler,FileIterator iterator,ArchiveTarget archive,
		boolean quiet,boolean delete)
		throws FileSystemCompiler.ExTerminated {

		File file=iterator.getFile();

		if (!file.isDirectory())
			return compiler.processEntry(this,iterator.getPath(),file,archive,quiet,delete);

		// A directory that cannot be listed has nothing to import.
		File[] files=file.listFiles();

		if (files!=null) {
			for(int i=0;i<files.length;i++) {
				if (!compiler.compile(new RootIterator(files[i]),archive,quiet,delete))
					return false;
			}
		}

		return true;
	}

	public boolean accepts(FileSystemCompiler compiler,File file) {

		return file.isFile();
	}

	/**
	 * Files are imported one by one, not packed into an archive.
	 */
	public boolean isArchive() {

		return false;
	}

	public int getCompressionLevel() {

		return 0;
	}

	/**
	 * No type is given, so the server decides the type of each file.
	 */
	public String getMimeType() {

		return null;
	}

	public XmlElement getMetadata() {

		return null;
	}

	public String getConstructName() {

		return name;
	}
}
