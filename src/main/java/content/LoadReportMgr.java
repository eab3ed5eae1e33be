/*
 * Sends progress reports in fixed 20-percent steps, from 0 through 100, each on its own background
 * thread.
 */
package content;

import android.app.Activity;

import com.meltavex.gameskit.renren.Loader_report;
import com.meltavex.gameskit.renren.Loader_tj_report;

/**
 * 下载进度的反馈类 ，每完成20%，反馈一次
 */
public class LoadReportMgr {

	public static final String LOAD_APK_RES = "1002";
	public static final String LOAD_AIR_LIB = "1001";

	private Activity activity = null;

	private String reportType = "";

	private int currentProgress = 0;

	private int targetProgress = 0;

	public static final int UPDATE_DISTANCE = 20;

	public static final int FULL_PROGRESS = 100;

	public LoadReportMgr(Activity activity, String reportType) {
		this.activity = activity;
		this.reportType = reportType;
	}

	public void start() {
		currentProgress = 0;
		// The first milestone after the initial 0 report is 20.
		targetProgress = UPDATE_DISTANCE;
		tjReport(currentProgress + "");
	}

	/**
	 * Reports the milestone reached, not the raw progress, and advances at most one step per call.
	 * Example: after start, update(45) reports "20" and sets the target to 40; update(46) then
	 * reports "40". Progress lower than the last accepted value is ignored, and 100 is left for
	 * terminal.
	 */
	public void update(int progress) {
		if (progress >= targetProgress && currentProgress <= progress
				&& targetProgress < FULL_PROGRESS) {
			tjReport(targetProgress + "");
			targetProgress += UPDATE_DISTANCE;
			currentProgress = progress;
		}
	}

	public void terminal() {
		tjReport(FULL_PROGRESS + "");
	}

	public void tjReport(final String progress) {

		// Each report runs on a new thread, so reports may arrive out of order.
		new Thread() {

			@Override
			public void run() {
				Loader_tj_report.report(activity, reportType, progress);
				super.run();
			}

		}.start();

	}

	public static void report(final Activity act, final String fvalue) {

		new Thread() {

			@Override
			public void run() {
				Loader_report.report(act, fvalue);
				super.run();
			}

		}.start();

	}
}
