/*
 * Runs HTTP work off the caller's thread. Callers build a Task whose type picks one of three jobs
 * and whose args carry an Http object plus request data, then enqueue it. Two worker threads
 * created by start() take tasks from a shared queue and report each outcome through a completion
 * method on that same Http object. A semaphore links the two sides with one permit per enqueue.
 * Tasks enqueued before start() wait in the queue until workers exist, and stop() interrupts the
 * workers.
 */
package com.velronor.async;

import com.velronor.kit.Http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class TaskExecutor {
    /**
     * Created lazily by getInstance, which is synchronized so that concurrent first calls still
     * produce a single instance.
     */
    private static TaskExecutor instance;
    /**
     * Starts at zero so workers block until the first enqueue. A worker drains the whole queue per
     * permit, so permits can outnumber queued tasks; the extra acquires just find the queue empty
     * and wait again.
     */
    private Semaphore permits = new Semaphore(0);
    private TaskWorker[] workers;
    /**
     * Shared by both workers. Another worker can take the last task between isEmpty and poll, so
     * poll may return null, which the worker checks for.
     */
    private ConcurrentLinkedQueue<Task> tasks = new ConcurrentLinkedQueue<>();

    private TaskExecutor() {
    }

    public static synchronized TaskExecutor getInstance() {
        if (instance == null) {
            instance = new TaskExecutor();
        }
        return instance;
    }

    /**
     * INVALID and MAX_COUNT have no case in the worker's switch, so tasks of these types fall to
     * default and are dropped without any callback.
     */
    public enum TaskType {
        INVALID,
        HTTP_ASYNC_DOWNLOAD,
        HTTP_ASYNC_UPLOAD,
        HTTP_ASYNC_REQUEST,
        MAX_COUNT
    }

    /**
     * The args layout depends on type. Request: Http, three Strings for Req, byte[] for Req.
     * Download: Http, three Strings for Req, destination path, byte[], Boolean failIfExists. Upload:
     * Http, three Strings for Req, source path.
     */
    public static class Task {
        public TaskType type;
        public Object[] args;
    }

    /**
     * The task is added before the permit is released, so a worker woken by the permit finds it in
     * the queue.
     */
    public void enqueue(Task task) {
        tasks.add(task);
        permits.release();
    }

    public void start() {
        // Two workers means at most two transfers run at once, and tasks complete in no fixed
        // order relative to each other.
        workers = new TaskWorker[2];
        for (int i = 0; i < workers.length; i++) {
            workers[i] = new TaskWorker();
        }
        for (int i = 0; i < workers.length; i++) {
            workers[i].start();
        }
    }

    /**
     * A worker waiting in acquire gets InterruptedException and leaves its loop. A busy worker
     * keeps its interrupt flag, so its next acquire throws at once and it exits after the current
     * drain. Tasks still queued are not run.
     */
    public void stop() {
        for (int i = 0; i < workers.length; i++) {
            if (workers[i] != null) {
                if (workers[i].isAlive()) {
                    workers[i].interrupt();
                }
            }
        }
    }

    public class TaskWorker extends Thread {
        @Override
        public void run() {
            super.run();
            for (;;) {
                try {
                    // Interruption while waiting here is the only way out of the worker loop.
                    permits.acquire();
                } catch (InterruptedException e) {
                    break;
                }
                while (!tasks.isEmpty()) {
                    Task task = tasks.poll();
                    if (task != null) {
                        switch (task.type) {
                            case HTTP_ASYNC_REQUEST: {
                                Http http = (Http)task.args[0];
                                InputStream istream = null;
                                ByteArrayOutputStream bos = null;
                                try {
                                    // args[4] is the request body. The response code below is read
                                    // from the connection that Req prepared.
                                    http.Req((String)task.args[1], (String)task.args[2], (String)task.args[3], (byte[])task.args[4]);
                                    // Only 200 counts as success; any other status, for example
                                    // 404, is passed on with its message and null data.
                                    if (http.getUrlConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        http.l_requestcomplete(http, http.getUrlConnection().getResponseCode(), http.getUrlConnection().getResponseMessage(), null);
                                    } else {
                                        istream = http.getUrlConnection().getInputStream();
                                        bos = new ByteArrayOutputStream();
                                        // Copies in 2048-byte chunks and holds the whole body in
                                        // memory before the callback. A 5000-byte body takes reads
                                        // of 2048, 2048 and 904 bytes.
                                        byte[] buffer = new byte[2048];
                                        int nread = 0;
                                        while ((nread = istream.read(buffer)) != -1) {
                                            bos.write(buffer, 0, nread);
                                        }
                                        byte[] data = bos.toByteArray();
                                        http.l_requestcomplete(http, HttpURLConnection.HTTP_OK, http.getUrlConnection().getResponseMessage(), data);
                                    }
                                } catch (Exception e) {
                                    // Any exception, including a bad cast of args, is reported
                                    // with code 0, which no HTTP status uses. An exception thrown
                                    // by the success callback also lands here, so that callback
                                    // can be reached twice.
                                    http.l_requestcomplete(http, 0, e.getMessage(), null);
                                } finally {
                                    // Close errors are only printed, never reported through the
                                    // callback.
                                    try {
                                        if (bos != null) {
                                            bos.close();
                                        }
                                        if (istream != null) {
                                            istream.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                            case HTTP_ASYNC_DOWNLOAD: {
                                Http http = (Http)task.args[0];
                                InputStream istream = null;
                                FileOutputStream ostream = null;
                                try {
                                    // For downloads the body is args[5], because args[4] holds the
                                    // destination path.
                                    http.Req((String)task.args[1], (String)task.args[2], (String)task.args[3], (byte[])task.args[5]);
                                    File file = new File((String)task.args[4]);
                                    // This unboxes a Boolean, so a null here throws, and the catch
                                    // below reports the failure as -1.
                                    boolean failIfExists = (boolean)task.args[6];
                                    // For an existing file, failIfExists ends the task with -1.
                                    // Otherwise the file is deleted so that createNewFile below
                                    // can succeed.
                                    if (file.exists()) {
                                        if (failIfExists) {
                                            http.l_downloadcomplete(http, -1, "file not exist");
                                            // The break leaves the switch but not the drain loop.
                                            // The finally block still runs, with both streams
                                            // still null.
                                            break;
                                        } else {
                                            file.delete();
                                        }
                                    }
                                    // A bare file name lands in the working folder.
                                    if (!file.getAbsoluteFile().getParentFile().exists()) {
                                        if (!file.getAbsoluteFile().getParentFile().mkdirs()) {
                                            http.l_downloadcomplete(http, -1, "Create path error");
                                            break;
                                        }
                                    }
                                    // The file is created before the status is checked; a non-200
                                    // response deletes it again.
                                    if (!file.createNewFile()) {
                                        // createNewFile returns false if the file is present again
                                        // at this point.
                                        http.l_downloadcomplete(http, -1, "Create file error");
                                        break;
                                    }
                                    if (http.getUrlConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        file.delete();
                                        http.l_downloadcomplete(http, http.getUrlConnection().getResponseCode(), http.getUrlConnection().getResponseMessage());
                                        break;
                                    }
                                    // The output stream is opened only after a 200, so a failed
                                    // status leaves no file behind.
                                    ostream = new FileOutputStream(file);
                                    istream = http.getUrlConnection().getInputStream();
                                    byte[] buffer = new byte[2048];
                                    int nread = 0;
                                    while ((nread = istream.read(buffer)) != -1) {
                                        ostream.write(buffer, 0, nread);
                                    }
                                    // The data is flushed before the success callback, but the
                                    // finally block closes the stream only after that callback
                                    // returns.
                                    ostream.flush();
                                    http.l_downloadcomplete(http, HttpURLConnection.HTTP_OK, http.getUrlConnection().getResponseMessage());
                                } catch (Exception e) {
                                    // Every download failure uses -1, whether it happens in the
                                    // request, the file setup or partway through copying.
                                    http.l_downloadcomplete(http, -1, e.getMessage());
                                } finally {
                                    try {
                                        if (istream != null) {
                                            istream.close();
                                        }
                                        if (ostream != null) {
                                            ostream.close();
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                            case HTTP_ASYNC_UPLOAD: {
                                Http http = (Http)task.args[0];
                                byte[] buffer = null;
                                ByteArrayOutputStream bos = null;
                                InputStream istream = null;
                                try {
                                    // The source path is args[4]. A missing file is reported as -1
                                    // before any request is made.
                                    File file = new File((String)task.args[4]);
                                    if (!file.exists()) {
                                        http.l_uploadcomplete(http, -1, "file not exist", null);
                                        break;
                                    }
                                    // The file is Req's body: Req sends the request as it builds it.
                                    http.Req((String)task.args[1], (String)task.args[2], (String)task.args[3], Files.readAllBytes(file.toPath()));
                                    int nread = 0;
                                    if (http.getUrlConnection().getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        http.l_uploadcomplete(http, http.getUrlConnection().getResponseCode(), http.getUrlConnection().getResponseMessage(), null);
                                    } else {
                                        istream = http.getUrlConnection().getInputStream();
                                        bos = new ByteArrayOutputStream();
                                        buffer = new byte[2048];
                                        nread = 0;
                                        while ((nread = istream.read(buffer)) != -1) {
                                            bos.write(buffer, 0, nread);
                                        }
                                        byte[] data = bos.toByteArray();
                                        // The streams are closed here before the callback. The
                                        // finally block closes them again and ignores any error.
                                        bos.close();
                                        istream.close();
                                        http.l_uploadcomplete(http, HttpURLConnection.HTTP_OK, http.getUrlConnection().getResponseMessage(), data);
                                    }
                                } catch (Exception e) {
                                    // Upload exceptions report -1, unlike the code 0 used for
                                    // plain requests.
                                    http.l_uploadcomplete(http, -1, e.getMessage(), null);
                                } finally {
                                    try {
                                        if (bos != null) {
                                            bos.close();
                                        }
                                        if (istream != null) {
                                            istream.close();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
