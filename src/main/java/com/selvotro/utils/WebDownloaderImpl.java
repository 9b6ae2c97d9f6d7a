/*
 * Downloads one URL on a minimum-priority background thread and exposes its progress through
 * polling getters. start retires the current task and launches a Task thread, which connects,
 * follows a bounded chain of redirects, checks for a 200 response, then streams the body into a
 * shared 128 KiB buffer. Status fields are guarded by the task's private lock, while the byte
 * buffer is guarded by synchronizing on the buffer itself. The consumer must free space in that
 * buffer for the download to go on, because the thread sleeps while it is full. Canceled threads
 * that are still running are tracked so that at most five linger at once.
 */
package com.selvotro.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * WebDownloaderImpl - downloads web data asynchronously on a background thread.
 */
public final class WebDownloaderImpl {

    /**
     * Capacity of both the shared and the scratch buffer: 1024 * 128 = 131072 bytes.
     */
    private static final int INPUT_BUFFER_SIZE = 1024 * 128;
    /**
     * Polling interval used while the shared buffer has no room left.
     */
    private static final long INPUT_BUFFER_UPDATE_WAIT_MSEC = 100;

    private static final String HTTP_HEADER_USER_AGENT = "User-Agent";
    private static final String HTTP_HEADER_LOCATION = "Location";
    /**
     * HttpURLConnection defines no constants for 307 and 308, so they are declared here.
     */
    private static final int HTTP_307_TEMPORARY_REDIRECT = 307;
    private static final int HTTP_308_PERMANENT_REDIRECT = 308;

    /**
     * A redirect is rejected once the visited list already holds more than five URLs, so a task
     * makes at most six requests: the original URL plus five followed redirects.
     */
    private static final int MAX_REDIRECT_DEPTH = 5;

    /**
     * Once this many canceled tasks are still alive, cancel and start refuse to retire the current
     * one.
     */
    private static final int MAX_CANCELED_TASKS = 5;

    private final String userAgent;
    /**
     * Task whose state the public getters report; null means IDLE.
     */
    private Task currentTask = null;
    /**
     * Tasks canceled while their thread was still alive; finished threads are pruned on each
     * cancel call.
     */
    private List<Task> canceledTasks = new ArrayList<>();

    /**
     * getStatus returns the ordinal, so the declaration order of these constants is part of its
     * int result.
     */
    private enum Status {
        IDLE,
        CONNECTING,
        DOWNLOADING,
        FINISHED,
        FAILED,
        TIMEOUT,
        NOT_FOUND,
        API_FAILED,
        SSL_FAILED,
    }

    /**
     * The agent string is sent as the User-Agent header on every request, including each redirect
     * hop.
     */
    public WebDownloaderImpl(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns false without starting anything when the previous task could not be retired;
     * otherwise replaces currentTask with a fresh thread.
     */
    public boolean start(String url) {
        if (!cancel()) {
            return false;
        }
        currentTask = new Task(url);
        currentTask.setPriority(Thread.MIN_PRIORITY);
        currentTask.start();
        return true;
    }

    public boolean cancel() {
        // Removes dead threads in place; the index only advances when nothing was removed, so the
        // element shifted into the same slot is checked too.
        for (int index = 0; index < canceledTasks.size(); ) {
            if (!canceledTasks.get(index).isAlive()) {
                canceledTasks.remove(index);
                continue;
            }
            ++index;
        }
        if (currentTask != null) {
            // Task.cancel only sets a flag; the thread stops at its next throwIfCanceled check, so
            // it may still be alive here.
            currentTask.cancel();
            if (currentTask.isAlive()) {
                // When five canceled tasks are still running, currentTask stays set (already
                // flagged as canceled) and the call reports failure.
                if (canceledTasks.size() == MAX_CANCELED_TASKS) {
                    return false;
                }
                canceledTasks.add(currentTask);
            }
            currentTask = null;
        }
        return true;
    }

    /**
     * Returns the Status ordinal, or IDLE's ordinal when no task exists.
     */
    public int getStatus() {
        return (currentTask != null ? currentTask.getStatus() : Status.IDLE).ordinal();
    }

    public int getResponseCode() {
        // 0 when there is no task or no positive response code has been recorded yet.
        return currentTask != null ? currentTask.getResponseCode() : 0;
    }

    /**
     * null when there is no task or the server reported no length (getContentLength returned -1).
     */
    public Integer getContentLength() {
        return currentTask != null ? currentTask.getContentLength() : null;
    }

    /**
     * Callers must synchronize on the returned buffer while reading or changing it, since the task
     * locks the same object when it writes. Bytes are appended at position, and the task waits
     * while position equals limit.
     */
    public ByteBuffer getLockableBuffer() {
        return currentTask != null ? currentTask.getLockableBuffer() : null;
    }

    public String getInternalError() {
        return currentTask != null ? currentTask.getInternalError() : null;
    }

    /**
     * Intentionally empty; its arguments are still evaluated at each call.
     */
    private void dbgLog(final String msg, Object ... args) {
    }

    /**
     * One download attempt on its own thread; fields guarded by lock are read from other threads
     * through the getters.
     */
    private class Task extends Thread {
        private final Object lock = new Object();

        /**
         * Set by cancel; throwIfCanceled turns it into an exception, and setFailed stops recording
         * errors once it is set.
         */
        private boolean isCanceled = false;
        private final String url;
        /**
         * Starts as CONNECTING, becomes DOWNLOADING after a 200 response, and ends as FINISHED or
         * a failure status.
         */
        private Status status;
        private int responseCode = 0;
        private Integer contentLength = null;
        private String internalError = null;

        private HttpURLConnection connection = null;
        private InputStream inputStream = null;

        /**
         * Shared with the consumer; guarded by its own monitor rather than lock.
         */
        private final ByteBuffer buffer = WebDownloaderImpl.AllocateByteBufferWithBackedArray();
        /**
         * Target of the blocking read, so the network read happens without holding the shared
         * buffer's monitor.
         */
        final ByteBuffer tmpBuffer = WebDownloaderImpl.AllocateByteBufferWithBackedArray();


        Task(String url) {
            this.url = url;
            this.status = Status.CONNECTING;
        }

        void cancel() {
            synchronized (lock) {
                isCanceled = true;
            }
        }

        Status getStatus() {
            synchronized (lock) {
                return status;
            }
        }

        int getResponseCode() {
            synchronized (lock) {
                return responseCode;
            }
        }

        Integer getContentLength() {
            synchronized (lock) {
                return contentLength;
            }
        }

        ByteBuffer getLockableBuffer() {
            return buffer;
        }

        String getInternalError() {
            synchronized (lock) {
                return internalError;
            }
        }

        @Override
        public void run() {
            // Every exception, including the cancel RuntimeException and ones already recorded,
            // passes through setFailed with API_FAILED; setFailed keeps only the first error and
            // none after cancel, so a more specific earlier status survives.
            try {
                 doConnect();
                 doDownload();
            } catch (Exception e) {
                setFailed(e, Status.API_FAILED);
            }
        }

        private void doConnect() throws Exception {
            // Every URL requested so far, used both to detect redirect loops and to count hops.
            List<URL> requestUrls = new ArrayList<>();
            try {
                requestUrls.add(new URL(url));
            } catch (MalformedURLException e) {
                throw setFailed(e, Status.FAILED);
            }
            for (int index = 0; index < requestUrls.size(); ++index) {
                connection = openConnection(requestUrls.get(index));
                throwIfCanceled();
                try {
                    // With setInstanceFollowRedirects(true) the connection follows same-protocol
                    // redirects itself; checkRedirect sees the ones it leaves, for example a
                    // switch between http and https.
                    connection.connect();
                } catch (IOException e) {
                    throw setFailed(e, Status.FAILED);
                }
                throwIfCanceled();
                URL redirect = checkRedirect(connection);
                if (redirect == null) {
                    break;
                }
                // The redirect response itself is discarded before the next hop.
                connection.disconnect();
                connection = null;
                throwIfCanceled();
                // Example: a chain a → b → a fails at the third hop because a is already in the
                // list.
                if (requestUrls.contains(redirect) || requestUrls.size() > MAX_REDIRECT_DEPTH) {
                    throw new Exception("Redirect loop detected or redirect limit reached");
                }
                requestUrls.add(redirect);
            }
            // Only the last connection's response code is checked; anything but 200 fails the
            // task.
            checkResponseCode();
            // -1 means the length is unknown, in which case contentLength stays null.
            int length = connection.getContentLength();
            synchronized (lock) {
                if (length >= 0) {
                    contentLength = length;
                }
                status = Status.DOWNLOADING;
            }
        }

        private void doDownload() throws Exception {
            try {
                inputStream = connection.getInputStream();
            } catch (IOException e) {
                throw setFailed(e, Status.FAILED);
            }
            int result;
            do {
                // Wait until the consumer frees space in the shared buffer.
                for (boolean isBufferFull = true; isBufferFull; ) {
                    // Cancellation is checked on every polling round, so a canceled task blocked
                    // on a full buffer exits within about 100 ms.
                    throwIfCanceled();
                    synchronized (this.buffer) {
                        isBufferFull = !buffer.hasRemaining();
                    }
                    if (isBufferFull) {
                        Thread.sleep(INPUT_BUFFER_UPDATE_WAIT_MSEC);
                    }
                }
                final int requestedByteCount;
                synchronized (this.buffer) {
                    // The read asks for no more bytes than currently fit, so the later copy stays
                    // within the limit as long as the consumer only frees space.
                    requestedByteCount = this.buffer.remaining();
                }
                try {
                    // Returns -1 at end of stream, which ends the loop; a stall longer than the
                    // 4000 ms read timeout raises SocketTimeoutException, mapped to TIMEOUT.
                    result = inputStream.read(tmpBuffer.array(), tmpBuffer.arrayOffset(), requestedByteCount);
                } catch (IOException e) {
                    throw setFailed(e, Status.FAILED);
                }
                synchronized (this.buffer) {
                    if (result > 0) {
                        try {
                            // Copies into the backing array at the current position, then advances
                            // position; e.g. position 1000 and 500 bytes read place them at 1000
                            // to 1499 and leave position at 1500.
                            System.arraycopy(
                                tmpBuffer.array(), tmpBuffer.arrayOffset(),
                                this.buffer.array(), this.buffer.position() + this.buffer.arrayOffset(),
                                result
                            );
                        } catch (Exception e) {
                            throw setFailed(e, Status.FAILED);
                        }
                        ((Buffer) this.buffer).position(this.buffer.position() + result);
                    }
                }
                ((Buffer) this.tmpBuffer).clear();
            } while (result >= 0);
            // Reached only after end of stream; the data stays in the shared buffer for the
            // consumer.
            disconnect();
            synchronized (lock) {
                status = Status.FINISHED;
            }
        }

        private HttpURLConnection openConnection(URL url) throws Exception {
            dbgLog("Opening connection to: %s", url);
            HttpURLConnection instance;
            try {
                instance = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
                throw setFailed(e, Status.FAILED);
            }
            // Every hop gets identical settings, including the caller's User-Agent and a 4000 ms
            // read timeout.
            instance.setAllowUserInteraction(false);
            instance.setUseCaches(false);
            instance.setInstanceFollowRedirects(true);
            instance.setRequestProperty(HTTP_HEADER_USER_AGENT, userAgent);
            instance.setDoInput(true);
            instance.setReadTimeout(4000);
            return instance;
        }

        /**
         * Returns the target for 301, 302, 303, 307 or 308, and null for any other code.
         */
        private URL checkRedirect(HttpURLConnection connection) throws Exception {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                throw setFailed(e, Status.FAILED);
            }
            URL redirection = null;
            if ((responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                || (responseCode == HttpURLConnection.HTTP_SEE_OTHER)
                    || (responseCode == HTTP_307_TEMPORARY_REDIRECT)
                        || (responseCode == HTTP_308_PERMANENT_REDIRECT)) {
                String redirLocation = connection.getHeaderField(HTTP_HEADER_LOCATION);
                try {
                    redirection = new URL(redirLocation);
                } catch (MalformedURLException e) {
                    // Relative URL: resolved against the current URL, keeping its port and path.
                    redirection = new URL(connection.getURL(), redirLocation);
                }
            }
            if (redirection != null) {
                dbgLog("Redirecting to: %s", redirection);
            }
            return redirection;
        }

        /**
         * Records the code before mapping it, so getResponseCode shows it even on failure: 404
         * gives NOT_FOUND, 408 and 504 give TIMEOUT, any other non-200 gives FAILED.
         */
        private void checkResponseCode() throws Exception {
            int responseCode;
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                throw setFailed(e, Status.FAILED);
            }
            if (responseCode > 0) {
                synchronized (lock) {
                    this.responseCode = responseCode;
                }
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                throw setFailed(Status.NOT_FOUND);
            }
            if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
                throw setFailed(Status.TIMEOUT);
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw setFailed(new Exception("Response: " + responseCode), Status.FAILED);
            }
        }

        /**
         * May run before the input stream or connection exists; the resulting NullPointerException
         * is swallowed like any other close error.
         */
        private void disconnect() {
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }

        /**
         * The exception unwinds to run, where setFailed records nothing because isCanceled is
         * already set.
         */
        private void throwIfCanceled() throws RuntimeException {
            synchronized (lock) {
                if (isCanceled) {
                    throw new RuntimeException("Task canceled");
                }
            }
        }

        /**
         * The exception type overrides the requested status: socket timeout gives TIMEOUT, unknown
         * host NOT_FOUND, SSL handshake SSL_FAILED. The exception is returned so callers can write
         * throw setFailed(...).
         */
        private Exception setFailed(Exception exception, Status desiredStatus) {
            if (exception instanceof SocketTimeoutException) {
                desiredStatus = Status.TIMEOUT;
            }
            if (exception instanceof UnknownHostException) {
                desiredStatus = Status.NOT_FOUND;
            }
            if (exception instanceof SSLHandshakeException) {
                desiredStatus = Status.SSL_FAILED;
            }
            setFailed(desiredStatus, exception.toString());
            return exception;
        }

        /**
         * For failures without an underlying exception; internalError becomes e.g.
         * "java.lang.Exception: NOT_FOUND".
         */
        private Exception setFailed(Status status) {
            return setFailed(new Exception(status.toString()), status);
        }

        /**
         * Closes the connection first, then keeps only the first recorded failure and records
         * nothing after cancel.
         */
        private void setFailed(Status status, String internalError) {
            disconnect();
            synchronized (lock) {
                if (!isCanceled && this.internalError == null) {
                    this.status = status;
                    this.internalError = internalError;
                }
            }
        }
    }

    /**
     * Task copies through array() on both buffers, so a direct buffer without an accessible array
     * is replaced by a heap buffer of the same size.
     */
    private static ByteBuffer AllocateByteBufferWithBackedArray() {
        ByteBuffer instance = ByteBuffer.allocateDirect(INPUT_BUFFER_SIZE);
        if (instance.hasArray()) {
            return instance;
        }
        return ByteBuffer.wrap(new byte[INPUT_BUFFER_SIZE]);
    }
}
