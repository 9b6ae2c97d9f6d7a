/*
 * Wraps java.io.File so that a SecurityException becomes a fallback result: false for boolean
 * queries and changes, 0 for sizes, null for listings, and a less resolved path for path queries.
 * Listing methods pass the returned File array through convertArray. Equality and hashing delegate
 * to the wrapped File, so a SafeFile equals a File with the same path.
 */
package com.selvotro.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class SafeFile
{
	// Keeps length and null slots: [a, null] becomes [SafeFile(a), null], and a null array stays
	// null.
	public static SafeFile[] convertArray(File[] files)
	{
		if(files == null)
			return null;
		
		SafeFile safeFiles[] = new SafeFile[files.length];
		
		for(int i = 0; i < files.length; i++)
			safeFiles[i] = files[i] != null ? new SafeFile(files[i]) : null;
		
		return safeFiles;
	}
	
	private final File file;
	
	public SafeFile(String pathname) throws NullPointerException {file = new File(pathname);}
	public SafeFile(String parent, String child) throws NullPointerException {file = new File(parent, child);}
	public SafeFile(File parent, String child) throws NullPointerException {file = new File(parent, child);}
	public SafeFile(SafeFile parent, String child) throws NullPointerException {file = new File(parent.file, child);}
	// The only constructor that does not build a File; a null argument is stored as is and later
	// calls throw NullPointerException.
	public SafeFile(File file) {this.file = file;}
	
	@Override
	public boolean equals(Object obj)
	{
		// File.equals returns false for a SafeFile argument, so this equality holds in one
		// direction only.
		if(obj instanceof File)
			return file.equals(obj);
		
		if(obj instanceof SafeFile)
			return file.equals(((SafeFile)obj).file);
		
		return false;
	}
	@Override
	public int hashCode() {return file.hashCode();}
	@Override
	public String toString() {return file.toString();}
	
	public boolean canExecute()
	{
		try {return file.canExecute();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean canRead()
	{
		try {return file.canRead();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean canWrite()
	{
		try {return file.canWrite();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean delete()
	{
		try {return file.delete();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean exists()
	{
		try {return file.exists();}
		catch(SecurityException ignore) {return false;}
	}
	
	// Falls back to the stored path, which may be relative.
	public String getAbsolutePath()
	{
		try {return file.getAbsolutePath();}
		catch(SecurityException ignore) {return file.getPath();}
	}
	
	// IOException from canonicalization still propagates; only SecurityException falls back, and
	// that fallback can itself fall back to the raw path.
	public String getCanonicalPath() throws IOException
	{
		try {return file.getCanonicalPath();}
		catch(SecurityException ignore) {return getAbsolutePath();}
	}
	
	// 0 on a denied check cannot be told apart from a full or missing volume.
	public long getFreeSpace()
	{
		try {return file.getFreeSpace();}
		catch(SecurityException ignore) {return 0;}
	}
	
	// Not guarded because the name comes from the path string alone without touching the file
	// system.
	public String getName()
	{
		return file.getName();
	}
	
	public long getTotalSpace()
	{
		try {return file.getTotalSpace();}
		catch(SecurityException ignore) {return 0;}
	}
	
	public long getUsableSpace()
	{
		try {return file.getUsableSpace();}
		catch(SecurityException ignore) {return 0;}
	}
	
	public boolean isDirectory()
	{
		try {return file.isDirectory();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean isFile()
	{
		try {return file.isFile();}
		catch(SecurityException ignore) {return false;}
	}
	
	public long length()
	{
		try {return file.length();}
		catch(SecurityException ignore) {return 0;}
	}
	
	// null here covers both a denied check and File's own null for a non-directory or I/O error.
	public String[] list(FilenameFilter filter)
	{
		try {return file.list(filter);}
		catch(SecurityException ignore) {return null;}
	}
	
	public String[] list()
	{
		try {return file.list();}
		catch(SecurityException ignore) {return null;}
	}
	
	public SafeFile[] listFiles()
	{
		try {return convertArray(file.listFiles());}
		catch(SecurityException ignore) {return null;}
	}
	
	public SafeFile[] listFiles(FileFilter filter)
	{
		try {return convertArray(file.listFiles(filter));}
		catch(SecurityException ignore) {return null;}
	}
	
	public SafeFile[] listFiles(FilenameFilter filter)
	{
		try {return convertArray(file.listFiles(filter));}
		catch(SecurityException ignore) {return null;}
	}
	
	public boolean mkdirs()
	{
		try {return file.mkdirs();}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean setExecutable(boolean executable)
	{
		try {return file.setExecutable(executable);}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean setReadable(boolean readable)
	{
		try {return file.setReadable(readable);}
		catch(SecurityException ignore) {return false;}
	}
	
	public boolean setWritable(boolean writable)
	{
		try {return file.setWritable(writable);}
		catch(SecurityException ignore) {return false;}
	}
}
