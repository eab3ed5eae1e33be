package com.meltavex.gameskit.renren;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * 待发送汇报 URL 的缓存，每行一个，保存在应用私有目录的文件里，重启后仍在
 */
public class RenRenGamesKitFileHolder {
	public static final String FILE_NAME = "renrengameskit_requests";

	private static RenRenGamesKitFileHolder sharedHolder;

	private final File file;

	private RenRenGamesKitFileHolder(Context context) {
		file = new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * The first caller's Context fixes the file's directory for the whole process. Later contexts
	 * are ignored.
	 */
	public static synchronized RenRenGamesKitFileHolder getSharedInstance(Context context) {
		if (sharedHolder == null) {
			sharedHolder = new RenRenGamesKitFileHolder(context);
		}
		return sharedHolder;
	}

	/**
	 * Blank lines are skipped, so a missing or empty file gives an empty list.
	 */
	public synchronized ArrayList<String> getCachedRequests() throws IOException {
		ArrayList<String> requests = new ArrayList<String>();
		if (file.exists()) {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.length() > 0) {
					requests.add(line);
				}
			}
		}
		return requests;
	}

	/**
	 * A URL already in the file is not added again. Each change reads and rewrites the whole file.
	 */
	public synchronized void addRequestItem(String url) throws IOException {
		ArrayList<String> requests = getCachedRequests();
		if (!requests.contains(url)) {
			requests.add(url);
			save(requests);
		}
	}

	/**
	 * Only one matching line is removed, and the file is left untouched when the URL is absent.
	 */
	public synchronized void deleteRequestItem(String url) throws IOException {
		ArrayList<String> requests = getCachedRequests();
		if (requests.remove(url)) {
			save(requests);
		}
	}

	private void save(ArrayList<String> requests) throws IOException {
		// This recreates the files directory if it has been removed.
		file.getParentFile().mkdirs();
		// The file is replaced. An empty list leaves an empty file rather than deleting it.
		Files.write(file.toPath(), requests, StandardCharsets.UTF_8);
	}
}
