package be.brarivex.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Class implementing File system pathnames.
 */
public class Path {	
	/**
	 * The constructor and setDirectories keep the caller's list without copying it, so later
	 * changes to that list change this path.
	 */
	List<String> dirs;
    String filename;
	boolean isAbsolute;
    
    static boolean isCaseSensitive = OperatingSystem.isFileCaseSensitive();
	
	/**
	 * Create a path. This path will be relative or absolute
	 * 
	 * @param dirs the path can have zero or many directories
	 * @param filename the file name. Can be null if the path is just a directory
	 * @param isAbsolute if the path is relative or absolute. Note that if the path is relative, it will never be absolute after normalization
	 */
	public Path(List<String> dirs, String filename, boolean isAbsolute) {
		if(dirs == null)
			throw new NullPointerException();
		
		this.dirs = dirs;
		this.filename = filename;
		this.isAbsolute = isAbsolute;
	}
	
	/**
	 * Create a new path from a string.
	 * 
	 * @param path path as a string
	 * @return a Path object representing the path in the string
	 * @throws PathParserException 
	 */
	public static Path parse(String path) throws PathParserException {
		// Always uses "/", whatever the system separator is.
		String separator = "/";
		return parse(path, separator);
	}
	
	/**
	 * Obtain the path separator for the current system this java is running on.
	 * 
	 * @return String containing the path separator for the system --unix: "/", windows: "\"
	 */
	public static String getSystemSeparator() {
		return OperatingSystem.getSeparator();
	}
	
	/**
	 * Create a new path from string with a specified separator.
	 * 
	 * @param path path as a string
	 * @param separator the used separator for path directories --either "/" or "\"
	 * @return a path object representing the path in the string
	 * @throws PathParserException 
	 */
	public static Path parse(String path, String separator) throws PathParserException {		
		String invalidSeparator;
		
		// Only "/" and "\" are accepted. Whichever one is not chosen is rejected when it appears
		// in the path.
		if( separator.equals("/") )
			invalidSeparator = "\\";
		else if( separator.equals("\\") )
			invalidSeparator = "/";
		else 
			throw new PathParserException("Invalid separator: " + separator);
		
		boolean isAbsolute = false;
		List<String> dirs = new ArrayList<String>();
		String filename = null;
		String p = new String(path);
	    	      
	    // check if invalid  separator are in the path
	    if(p.indexOf(invalidSeparator) > -1)
	        throw new PathParserException("invalid character " + invalidSeparator + " at position " + 
	        		path.indexOf(invalidSeparator) + "in: " + path);
	        
	    if(p.equals("."))
	    	return new Path(dirs, null, false);
	    
	    // check if absolute path
	    if(p.indexOf(separator) == 0 || p.indexOf(":") != -1) {
	    	// A leading separator or a ':' anywhere in the path makes it absolute.
	    	isAbsolute = true;
	    	
	    	// check if we have the : without directories, eg c:
	    	int twoPoints = p.indexOf(":");
	    	// Only the first ':' is checked, and it must be followed by the separator:
	    	// "c:/a/b.txt" parses to dirs [c:, a] with filename "b.txt", but "c:a" throws.
	    	if(twoPoints != -1 && twoPoints + 1 < p.length()) {
	    		String r = p.substring(twoPoints+1, twoPoints + 2);
	    		if(!r.equals(separator)) {
	    			throw new PathParserException(separator + " expected after ':'" + " in "
	    					+ p); 
	    		}
	    	}
	    	else if(twoPoints != -1 && twoPoints + 1 >= p.length()) {
	    		// A path ending in ':', such as "c:", becomes a single absolute directory with no
	    		// filename.
	    		return new Path(Collections.singletonList(new String(p)), null, true);
	    	}
	    }
	        
	    // strip the first / or \ if it exists
	    if(p.indexOf(separator) == 0)
	        p = p.substring(1);
	        
	    // loop until all directories have been extracted and the
	    // remainder will be the filename (in the last loop iteration)
	    // if the last char is a / or \, there will be no filename
	    int i = -2;
	    // Empty segments and "." segments are dropped, so "a//./b/c" gives dirs [a, b] and
	    // filename "c". ".." is kept here and only collapsed by normalize().
	    while(i != -1) {
	    	i = p.indexOf(separator);
	            
	        if(i != -1) {
	    		String d = p.substring(0, i);
	                        
	    		if(!d.equals(".") && d.length() > 0)
	    			dirs.add(d);
	                        
	    		p = p.substring(i + 1);
	    	}
	    }
	        
	    // A trailing separator leaves nothing over, so "/a/b/" gives dirs [a, b] with no filename.
	    // An empty input gives an empty relative path.
	    if(p.length() > 0)
	        filename = new String(p);
	        
	    return new Path(dirs, filename, isAbsolute);
	}
	
	/**
	 * Check if the path contains a file.
	 * 
	 * @return true if this path contains a file, false otherwise
	 */
	public boolean isFile() {
		return filename == null ? false : true;
	}
	
	/**
	 * Check if the path doesenot contain a file, 
	 * eg it is a directory or just a mount point or just a name
	 * 
	 * @return true if this path only contains a directory or just a name, false otherwise
	 */
	public boolean isDirectory() {
		return filename == null ? true : false;
	}
	
	/**
	 * Get the directory list
	 * @return a arraylist of string containing the director(y|ies) in the path
	 */
	public List<String> getDirectoriesList() {
		// Returns a copy, so callers cannot change this path's directories through it.
		return new ArrayList<String>(dirs);
	}
	
	/**
	 * Get the directories in the path as array
	 * @return a array containing the directories in the path
	 */
	public String[] getDirectoriesArray() {
		return listStringToArrayString(getDirectoriesList());
	}
	
	/**
	 * Set the directory list
	 * @param dirs a arraylist of string containing the director(y|ies) in the path
	 * e.g: path set to a/b/c, the directories contents will be a, b and c
	 * @param isAbsolute if the directories are relative or absolute ( a/b is relative, /c/d is absolute)
	 */
	public void setDirectories(List<String> dirs, boolean isAbsolute) {
		if(dirs == null)
			throw new IllegalArgumentException("dirs is null");
		
		this.dirs = dirs;
		this.isAbsolute = isAbsolute;
	}
	
	/**
	 * The file name
	 * 
	 * @return the file name set by the path, null if the path doesen't include
	 * a file name, eg a/b/ 
	 */
	public String getFilename() {
		if(filename == null)
			return null;
		else
			return new String(filename);
	}
	
	/**
	 * Set the filename
	 * @param filename the file name
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	/**
	 * Identify if the path is absolute or not.
	 * 
	 * @return true if the path is absolute, false otherwise
	 */
	public boolean isAbsolutePath() {
		return isAbsolute;
	}
	
	/**
	 * Check if the given path is a child of this path.
	 * Eg if this path is /a/ and the given path is /a/b, then this returns true
	 * @param path
	 * @return true if the given path is a child of this path, false otherwhise
	 */
	public boolean isChild(Path path) {
		if(path == null)
			throw new NullPointerException("path");
		
		Path relativePath = relativize(path);
		
		// Reached when this path is relative and the argument is absolute, because relativize then
		// returns the argument unchanged.
		if(relativePath.isAbsolutePath()) {
			Debug.println("Path: isChile: relativePath is absolute");
			return false;
		}
		
		Path normRelativePath = relativePath.normalize();
		int size = normRelativePath.dirs.size();
		
		// No directories left means the same directory. The filename is ignored, so /a/ and
		// /a/x.txt count as a child.
		if(size == 0)
			return true;
		
		// normalize() leaves ".." only at the front, so checking the first entry is enough.
		if(normRelativePath.dirs.get(0).equals("..")) {
			Debug.println("Path: isChid: ../");
			return false;
		}
		
		return true;
	}
		
	// copies the list into a new array
	private static String[] listStringToArrayString(List<String> list) {
        String[] a = new String[ list.size() ];
        int c = 0;
        
        for(String s : list) {
            a[c] = s;
            ++c;
        }

        return a;
    }
	
	/**
   	 * Convert the Path to a human-readable form.
   	 * 
   	 * @return  String containing the path in the human-readable form
   	 */
	@Override
	public String toString() {
        String separator = "/";
        return toString(separator);
   	}
	
    /**
	 * Convert the Path to a human-readable form.
	 * 
	 * @param separator the separator to use for directories
	 * 
	 * @return  String containing the path in the human-readable form
	 */
    public String toString(String separator) {
			
		String s = new String();
			
		// check if empty
		if(isAbsolute == false && dirs.isEmpty() && filename == null) {
			// An empty relative path prints as "." plus the separator, for example "./".
			return "." + separator;
		}
		
		boolean isUnixAbsolute = false; // does the path start with /

		// check if absolute. Boolean indicating if the path is an absolute path.
		// two cases: if a directory exists, then if the first one is c: or not.
		// If it's not, the path is absolute (eg /a/b/.
		// If no directory, then the path is absolute (eg /a.txt)
		if(isAbsolute) {
			// A first directory that contains ':' is drive-style and gets no leading separator:
			// [c:, a] with filename x prints "c:/a/x".
			if(dirs.isEmpty() == false) {
				String firstDir = dirs.get(0);
				if(firstDir.indexOf(":") == -1)
					isUnixAbsolute = true;
			}
			else {
				isUnixAbsolute = true;
			}
		}
		if(isUnixAbsolute)	
			s += separator;
			
		for(String d : dirs) {
			// Each directory is followed by the separator, so a directory path always ends with
			// it, for example "a/b/".
			s += d + separator;
		}
			
		if(filename != null)
			s += filename;
			
		return s;
	}
	
	/**
	 * Normalize the path and return a new normalized path. This path is left unchanged.
	 * 
	 * The "." directories are removed and every directory followed by ".." is removed
	 * together with that "..", eg /a/b/../../ becomes /
	 * Leading ".." directories that can't be collapsed are kept.
	 * 
	 * @return A new path, after normalizing it
	 */
	public Path normalize() {
		
		try {
			
			// -- remove the . dirs
			List<String> dirs = new ArrayList<String>(this.dirs);
			
			{
				Iterator<String> it = dirs.iterator();				

				while(it.hasNext()) {
					
					String d = it.next();
					if(d.equals("."))
						it.remove();
				}
			}
			
			// -- remove the path containing .. (eg /a/b/../../ becomes /)
			
			boolean mustContinue = true;
			// Passes repeat until one removes nothing. [a, b, .., ..] takes two passes: first [a,
			// ..], then [].
			while(mustContinue) {
				
				mustContinue = false;
				
				for(int i=1;i<dirs.size(); ++i) {
					
					String d = dirs.get(i);
										
					// ".." at index 0 or after another ".." is never removed, so "/../a/" keeps
					// its "..". Only leading ".." entries can survive this step.
					if(d.equals("..") && !dirs.get(i-1).equals("..")) {
						// remove the previous dir and the .. itself
						dirs.remove(i-1);
						dirs.remove(i-1);
						
						mustContinue = true;
					}
				}
			}
			
			return new Path(dirs, filename, isAbsolute);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		// Reached only if normalization threw; this path is then returned unchanged.
		return this;
	}
	
	/**
	 * Relativize the path toRelativizePath in function of this object (that should be here a directory).
	 * 
	 * Example:
	 * path1: /a/b/ -- path2: /a/c/d -- result: ../c/d
	 * 
	 * If the toRelativizePath is relative, this method will return it as is. Same thing if we are in a relative path with an absolute
	 * path to relativize
	 * 
	 * Only the directories are compared; the file name of this path is ignored.
	 * 
	 * @param toRelativizePath the path to relativize against this path in function of this path
	 * @return a new relative path
	 */
	public Path relativize(Path toRelativizePath) {
				
		if(toRelativizePath == null)
			throw new NullPointerException("toRelativizePath");	
			
		// When either path is relative, the argument object itself is returned, not a copy.
		if(this.isAbsolutePath() == false || toRelativizePath.isAbsolutePath() == false) {
			return toRelativizePath;
		}
		
		// Both paths are normalized first, so "/a/./b/../" matches "/a/".
		Path basePathNorm = this.normalize();
		Path toRelPathNorm = toRelativizePath.normalize();
		
		List<String> basePathDirs = basePathNorm.getDirectoriesList();
		List<String> toRelPathDirs = toRelPathNorm.getDirectoriesList();
		
		// strip the common leading directories
		Iterator<String> baseIt = basePathDirs.iterator();
		Iterator<String> toRelIt = toRelPathDirs.iterator();
		while(baseIt.hasNext() && toRelIt.hasNext()) {

			String dir = baseIt.next();
			String dir2 = toRelIt.next();
			
			boolean dirEqual;
			// The case rule comes from the operating system, read once when the class loads.
			if(isCaseSensitive)
				dirEqual = dir.equals(dir2);
			else
				dirEqual = dir.equalsIgnoreCase(dir2);
			
			if(dirEqual) {
				baseIt.remove();
				toRelIt.remove();
			}
			else {
				break;
			}
		}
		
		// add additional ..
		for(int i=0;i<basePathDirs.size(); ++i) {
			// One ".." is added for each base directory left after the common prefix. For base
			// /a/b/ and /a/c/d, the prefix is [a], base keeps [b], and the result is ../c/d.
			toRelPathDirs.add(0, "..");
		}

		// Only the argument's filename is used; this path's filename has no effect.
		return new Path(toRelPathDirs, toRelativizePath.getFilename(), false);
	}
}
