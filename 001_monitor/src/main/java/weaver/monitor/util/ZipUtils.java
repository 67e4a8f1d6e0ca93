/*
 * Zip helpers. Most methods pass straight to zt-zip's ZipUtil, packDirs builds DEFLATE archives
 * with zip4j, and unzip streams entries with commons-compress. unzip resolves every entry to a
 * canonical path and refuses any that land outside the destination before writing bytes.
 */
package weaver.monitor.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.zeroturnaround.zip.ZipUtil;

public class ZipUtils {

	public static boolean containsEntry(File zip, String name) {
		return ZipUtil.containsEntry(zip, name);
	}

	public static void unpack(File zip, File outputDir) {
		ZipUtil.unpack(zip, outputDir);
	}

	/**
	 * Creates descDir if it is missing. Any error, including a rejected entry, surfaces as a
	 * RuntimeException, and files extracted before the failure stay on disk.
	 */
	public static void unzip(File zipFile, String descDir) {
		try (ZipArchiveInputStream inputStream = getZipFile(zipFile)) {

			File pathFile = new File(descDir);
			if (!pathFile.exists()) {
				pathFile.mkdirs();
			}
			// The destination is made canonical because resolveSafeEntry canonicalizes each entry;
			// the prefix test compares like with like even when descDir is relative or passes
			// through a symlink.
			File canonicalDestDir = pathFile.getCanonicalFile();

			ZipArchiveEntry entry = null;
			while ((entry = inputStream.getNextZipEntry()) != null) {
				File outputFile = resolveSafeEntry(canonicalDestDir, entry.getName());

				if (entry.isDirectory()) {
					outputFile.mkdirs();
					continue;
				}

				// 确保父目录存在
				File parent = outputFile.getParentFile();
				// Archives may list a file without a separate directory entry, so parent folders
				// are created on demand.
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}

				try (OutputStream os = new BufferedOutputStream(
						new FileOutputStream(outputFile))) {
					// The stream signals end-of-data at the current entry's boundary, so the copy
					// writes only that entry's bytes.
					IOUtils.copy(inputStream, os);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 校验 zip 条目路径，防止 Zip Slip 攻击（..\..\etc\passwd 等）。
	 */
	private static File resolveSafeEntry(File canonicalDestDir, String entryName) throws IOException {
		// Example with dest /data/out: "a/b.txt" resolves to /data/out/a/b.txt and is accepted,
		// while "../../etc/passwd" resolves to /etc/passwd and is rejected.
		File outputFile = new File(canonicalDestDir, entryName).getCanonicalFile();
		// Path.startsWith compares whole name elements, so /data/out2/x does not count as inside
		// /data/out.
		if (!outputFile.toPath().startsWith(canonicalDestDir.toPath())) {
			throw new SecurityException("Zip Slip 攻击拦截，非法 zip 条目: " + entryName);
		}
		return outputFile;
	}

	/**
	 * 获取zip文件的读取流
	 */
	private static ZipArchiveInputStream getZipFile(File zipFile) throws Exception {
		// The caller's try-with-resources closes this stream, which also closes the file stream
		// beneath it.
		return new ZipArchiveInputStream(
				new BufferedInputStream(new FileInputStream(zipFile)));

	}

	public static void unpack(InputStream is, File outputDir) {
		ZipUtil.unpack(is, outputDir);
	}

	public static void packDir(File rootDir, File zip) {
		ZipUtil.pack(rootDir, zip);
	}

	/**
	 * Each folder is added with DEFLATE at normal level.
	 */
	public static void packDirs(File[] rootDirs, File zip) throws ZipException {
		ZipFile zipFile = new ZipFile(zip);
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE); // set compression method to deflate compression
		// Set compression level
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
		for (File rootDir : rootDirs) {
			zipFile.addFolder(rootDir, parameters);
		}
	}

	public static void packDirs(Collection<String> rootDirs, File zip) throws ZipException {
		ZipFile zipFile = new ZipFile(zip);
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE); // set compression method to deflate compression
		// Set compression level
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
		for (String rootDir : rootDirs) {
			File rootFile = new File(rootDir);
			// Directories are added recursively with addFolder; any other path is handed to
			// addFile as a single file.
			if (rootFile.isDirectory()) {
				zipFile.addFolder(rootFile, parameters);
			} else {
				zipFile.addFile(rootFile, parameters);
			}
		}
	}

	public static void packEntry(File fileToPack, File destZipFile) {
		ZipUtil.packEntry(fileToPack, destZipFile);
	}

	public static void packEntries(File[] filesToPack, File destZipFile) {
		ZipUtil.packEntries(filesToPack, destZipFile);
	}

	@SuppressWarnings("deprecation")
	public static void addEntry(File zip, String path, File file, File destZip) {
		ZipUtil.addEntry(zip, path, file, destZip);
	}

	public static void closeQuietly(java.util.zip.ZipFile zf) {
		ZipUtil.closeQuietly(zf);
	}

	public static void main(String[] args) throws ZipException {
		File log = new File("C:\\Users\\Administrator\\Desktop\\downlog2017-02-01\\sqlcount_2017-02-01.log");

		// The zip name is the log name with its last four characters dropped, so "app.log" becomes
		// "app.zip" in the same folder.
		ZipUtils.packEntry(log,
				new File(log.getParentFile(), log.getName().substring(0, (log.getName().length() - 4)) + ".zip"));
		System.out.println(11);
	}
}
