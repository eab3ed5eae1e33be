/*
 * Receives download progress percentage, speed in KB per tick, and final result.
 */
package content.util;

public interface ProgressCallBack {
    void updateProgress(float progress);
    void downFinished(int result);
    void updateSpeed(float speed);
}
