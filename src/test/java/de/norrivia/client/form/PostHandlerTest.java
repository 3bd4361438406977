/*
 * Checks the hand-over in PostHandler between a server thread blocked in handlePost and a GUI
 * thread blocked in wait4Post. The request string reaches wait4Post, and the string given to
 * sendPostReply becomes handlePost's result. cancelWait lets either waiting side return null.
 * startWaiting runs each blocking call on a daemon thread and returns only once that thread waits,
 * so the other side never acts too early.
 */
package de.norrivia.client.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PostHandlerTest {

	@Test
	void requestReachesGuiAndReplyReachesServerSide() throws Exception {
		PostHandler handler = new PostHandler();
		FutureTask<String> server = startWaiting(() -> handler.handlePost("<Anfrage/>"));
		// assertTimeoutPreemptively runs wait4Post on its own thread and fails after 10 seconds
		// instead of hanging the build.
		assertEquals("<Anfrage/>", assertTimeoutPreemptively(Duration.ofSeconds(10), handler::wait4Post));
		handler.sendPostReply("<Antwort/>");
		assertEquals("<Antwort/>", server.get(10, TimeUnit.SECONDS));
	}

	@Test
	void cancelWaitMakesTheWaitingSideReturnNull() throws Exception {
		PostHandler gui = new PostHandler();
		FutureTask<String> waiting = startWaiting(gui::wait4Post);
		gui.cancelWait();
		assertNull(waiting.get(10, TimeUnit.SECONDS));

		PostHandler server = new PostHandler();
		FutureTask<String> posting = startWaiting(() -> server.handlePost("<Anfrage/>"));
		server.cancelWait();
		assertNull(posting.get(10, TimeUnit.SECONDS));
	}

	/** Runs the call in its own thread and returns once that thread waits inside the handler. */
	private static FutureTask<String> startWaiting(Callable<String> call) throws InterruptedException {
		FutureTask<String> task = new FutureTask<>(call);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		// Polling for WAITING makes sure the handler call has blocked before the test replies or
		// cancels. isDone also ends the loop if the call returns without waiting.
		while (thread.getState() != Thread.State.WAITING && !task.isDone()) {
			Thread.sleep(1);
		}
		return task;
	}
}
