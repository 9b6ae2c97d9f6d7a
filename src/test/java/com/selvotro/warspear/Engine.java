/*
 * Reads back what the native engine was told, and steps the render thread, for the tests in this
 * package. calls() rebuilds the call list from the log lines under the tag "Engine", and
 * calls(name) filters that list. sync() idles the main looper and waits for a marker runnable
 * queued on the GL view. It then idles the looper again. drawFrames() replays the renderer's
 * surface and frame callbacks on the render thread and finishes with sync, so its effects are in
 * the log when it returns.
 */
package com.selvotro.warspear;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/** What the engine stand-in received, and the render thread as the engine would see it. */
final class Engine
{
	/** Every call the stand-in reported so far, oldest first, as "name(args)". */
	static List<String> calls()
	{
		List<String> calls = new ArrayList<String>();
		// Only the message text is kept; tag and priority are dropped.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine"))
			calls.add(item.msg);
		return calls;
	}

	/** The calls whose name is the given one. */
	static List<String> calls(String name)
	{
		List<String> found = new ArrayList<String>();
		// The opening parenthesis is part of the match, so "Native" does not match
		// "NativeOnSomething(...)", only "Native(...)".
		for (String call : calls())
			if (call.startsWith(name + "("))
				found.add(call);
		return found;
	}

	/** Waits until the render thread has run everything queued so far, then runs the UI thread. */
	static void sync(MDActivity activity) throws InterruptedException
	{
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		// The render thread runs queued events in order, so once this marker has run, everything
		// queued before it has run too; ten seconds without it fails the test.
		activity.mGLView.queueEvent(new Runnable() { @Override public void run() { done.countDown(); } });
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("render thread did not answer");
		// Render-thread work may post back to the UI thread, so the main looper is idled a second
		// time.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * There is no EGL under Robolectric: the renderer's callbacks are driven on the render thread
	 * as the GL thread would drive them once it has a surface.
	 */
	static void drawFrames(MDActivity activity, int frames) throws InterruptedException
	{
		final MDRenderer renderer = new MDRenderer(true);
		// Every GL10 method on this proxy does nothing and answers null, so the renderer's own
		// logic runs with no GL context.
		final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
				(proxy, method, args) -> null);
		final int width = activity.mGLView.getWidth(), height = activity.mGLView.getHeight();
		// Surface creation and size are queued ahead of the frames, and the queue's order keeps
		// them first.
		activity.runOnRenderThread(() -> {
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, width, height);
		});
		for (int i = 0; i < frames; i++)
			activity.runOnRenderThread(() -> renderer.onDrawFrame(gl));
		sync(activity);
	}

	private Engine() {}
}
