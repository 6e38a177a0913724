/*
 * Collects answers in a thread-safe queue, because they come both from worker threads and from the
 * main looper, and hands them out in arrival order.
 */
package app.login;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The game's callback in the tests and the example: keeps each answer until it is asked for.
 */
public class Results implements ResultCallback {
    public static class Result {
        public final String text;
        public final int code;

        Result(String text, int code) {
            this.text = text;
            this.code = code;
        }

        @Override
        public String toString() {
            return code + " " + text;
        }
    }

    private final BlockingQueue<Result> answers = new LinkedBlockingQueue<>();

    @Override
    public void onResult(String result, int code) {
        answers.add(new Result(result, code));
    }

    /** The next answer, running the main looper while the library's threads work; none in 10 s fails. */
    public Result next() throws InterruptedException {
        // 200 rounds of 50 ms give the 10 seconds. Idling first runs tasks posted to the main
        // looper, which Robolectric holds until idled, such as answers the library posts there.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Result result = answers.poll(50, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        throw new AssertionError("no answer");
    }

    /** Whether another answer comes within half a second. */
    public boolean more() throws InterruptedException {
        // This does not idle the main looper, and any answer that does arrive is consumed.
        return answers.poll(500, TimeUnit.MILLISECONDS) != null;
    }
}
