/*
 * Exercises how CVControllerManager turns service events into controller state and listener calls.
 * Each test arranges the simulated controllers and ControllerClient's fields and calls bind(). It
 * then raises events through ControllerClient.callback, idling the main looper where the manager
 * posts work, and reads back the manager, the stub fields or the recorded calls.
 */
package com.quasavex.cvclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.Arrays;

import android.os.Looper;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.psmart.vrlib.VrActivity;
import com.quasavex.picovrlib.cvcontrollerclient.ControllerClient;

public class CVControllerManagerTest extends CVClientTestBase {

	@Test
	public void bindServiceBindsOnceAndStartsTheThread() {
		bind();
		assertTrue(manager.isBind);
		assertEquals("2.8.0.0", ControllerClient.unityVersion);
		assertTrue(ControllerClient.threadStarted);
		assertArrayEquals(new int[]{1, 1}, ControllerClient.threadSensorStates);
		// A second bind adds no callbacks, so calls still holds only the first two.
		bind();
		assertEquals(Arrays.asList("bindSuccess", "threadStart"), calls);
	}

	@Test
	public void bindServiceWithoutServiceBindsNothing() {
		// Without the service nothing is bound and no callback is registered, so no listener call
		// can follow.
		ControllerClient.serviceExisted = false;
		bind();
		assertFalse(ControllerClient.bound);
		assertNull(ControllerClient.callback);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void unbindServiceStopsClearsAndUnbindsOnce() {
		bind();
		manager.unbindService();
		assertFalse(ControllerClient.threadStarted);
		assertFalse(ControllerClient.bound);
		assertNull(ControllerClient.callback);
		// Nulled so that a second unbind leaving it null shows the thread was not stopped again.
		ControllerClient.threadSensorStates = null;
		manager.unbindService();
		assertNull(ControllerClient.threadSensorStates);
	}

	@Test
	public void lostServiceReachesTheGameAsBindFail() {
		bind();
		ControllerClient.callback.unbindSuccess();
		// The loss reaches the listener as onBindFail, and only once the main looper runs.
		idle();
		assertEquals("bindFail", calls.get(2));
	}

	@Test
	public void threadStartOnCV1FollowsMainIndexAndSystemHandness() {
		right.connectionState = CVController.CONNECT;
		right.ability = 2;
		// On CV1 the main controller follows the service's index, here the right one, which takes
		// the system handness 1 while the left sub gets 0.
		ControllerClient.mainControllerIndex = 1;
		VrActivity.pvrHandness = 1;
		bind();
		assertSame(manager.getRightController(), manager.getMainController());
		assertSame(manager.getLeftController(), manager.getSubController());
		assertHandness(0, 1);
		assertEquals(CVController.CONNECT, manager.getRightController().getConnectState());
		assertEquals(2, manager.getRightController().get6DofAbility());
		assertEquals(1, manager.getRightController().getDeviceType());
	}

	@Test
	public void threadStartOnCV2KeepsLeftMainAndSetsHandnessByConnections() {
		// On CV2 the left stays main whatever the index, and handness follows which controllers
		// are connected. With left alone and system handness 0 both get 0; with both connected and
		// the thread restarted, left gets 1 and right 0.
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		ControllerClient.mainControllerIndex = 1;
		left.connectionState = CVController.CONNECT;
		bind();
		assertSame(manager.getLeftController(), manager.getMainController());
		assertHandness(0, 0);
		right.connectionState = CVController.CONNECT;
		manager.startControllerThread();
		idle();
		assertHandness(1, 0);
	}

	@Test
	public void connectionChangeIsHandledAfter50msAndRefreshesData() {
		bind();
		left.connectionState = CVController.CONNECT;
		left.ability = 2;
		left.keyEvents[7] = 30;
		ControllerClient.callback.controllerConnectStateChanged(0, CVController.CONNECT);
		// One millisecond short of the delay, the state is still the old one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(49));
		CVController controller = manager.getLeftController();
		assertEquals(CVController.DISCONNECT, controller.getConnectState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals(CVController.CONNECT, controller.getConnectState());
		assertEquals(2, controller.get6DofAbility());
		assertEquals(30, controller.getTriggerNum());
		assertEquals("connect 0 1", calls.get(2));
	}

	@Test
	public void connectionChangeOfUnknownIndexIsLogged() {
		bind();
		// Index 2 names no controller, so the manager only logs an error ending in the argument.
		ControllerClient.callback.controllerConnectStateChanged(2, CVController.CONNECT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(ShadowLog.getLogsForTag("CVControllerManager").stream()
				.anyMatch(log -> log.type == Log.ERROR && log.msg.endsWith("arg1 = 2")));
	}

	@Test
	public void connectionChangeOnCV2SetsHandnessByTheOtherController() {
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		VrActivity.pvrHandness = 1;
		bind();
		// With system handness 1, left's connect event gives left 1 and leaves right 0; right's
		// disconnect event then gives right 1.
		connect(0, CVController.CONNECT);
		assertHandness(1, 0);
		connect(1, CVController.DISCONNECT);
		assertHandness(1, 1);
	}

	@Test
	public void mainControllerChangeOnCV1SwapsMainAndSub() {
		bind();
		ControllerClient.callback.onMainControllerSerialNumChanged(1);
		idle();
		assertSame(manager.getRightController(), manager.getMainController());
		assertSame(manager.getLeftController(), manager.getSubController());
		assertHandness(1, 0);
		assertEquals("main 1", calls.get(2));
		// System handness 2 acts as 0 did: the main left gets 0 and the right sub gets 1.
		VrActivity.pvrHandness = 2;
		ControllerClient.callback.onMainControllerSerialNumChanged(0);
		idle();
		assertSame(manager.getLeftController(), manager.getMainController());
		assertHandness(0, 1);
	}

	@Test
	public void mainControllerChangeOnCV2OnlySetsHandness() {
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		left.connectionState = CVController.CONNECT;
		VrActivity.pvrHandness = 1;
		bind();
		// The system handness drops to 0 after binding, and the main change alone gives both
		// controllers 0.
		VrActivity.pvrHandness = 0;
		ControllerClient.callback.onMainControllerSerialNumChanged(1);
		idle();
		assertSame(manager.getLeftController(), manager.getMainController());
		assertHandness(0, 0);
		assertEquals("main 1", calls.get(2));
	}

	@Test
	public void systemHandnessChangeSetsCV2HandnessOnTheMainLooper() throws InterruptedException {
		ControllerClient.mainControllerIndex = 1;
		VrActivity.pvrHandness = 1;
		bind();
		connect(0, CVController.CONNECT);
		connect(1, CVController.CONNECT);
		// On CV1 this event changes nothing.
		ControllerClient.callback.onHandNessChanged(1);
		assertHandness(0, 1);
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		// Raised off the main thread, the CV2 change is posted to the main looper and applied only
		// at idle().
		Thread service = new Thread(() -> ControllerClient.callback.onHandNessChanged(0));
		service.start();
		service.join();
		assertHandness(0, 1);
		idle();
		assertHandness(1, 0);
		connect(1, CVController.DISCONNECT);
		// Raised on the main thread it applies at once; with right disconnected both get 0.
		ControllerClient.callback.onHandNessChanged(0);
		assertHandness(0, 0);
	}

	@Test
	public void channelChangeReachesTheGame() {
		bind();
		// Seen without idling, so the listener is called within this call.
		ControllerClient.callback.onCVChannelChanged(3, 1);
		assertEquals("channel 3 1", calls.get(2));
	}

	@Test
	public void extensionEventsComeFromTheMappedController() {
		left.extKeyEvents = new int[]{1, 2};
		right.extKeyEvents = new int[]{3};
		right.touchEvents = new int[]{5, 6};
		right.gripValue = 7;
		right.sensorStatus = 8;
		ControllerClient.mainControllerIndex = 1;
		bind();
		// On CV1 the no-argument form gives {0}, and indices 0 and 1 map to main and sub, here
		// right and left.
		assertArrayEquals(new int[]{0}, manager.getControllerKeyEventUEExt());
		assertArrayEquals(new int[]{3}, manager.getControllerKeyEventUEExt(0));
		assertArrayEquals(new int[]{1, 2}, manager.getControllerKeyEventUEExt(1));
		// The type is read per call, so switching it after bind changes the mapping: CV2 joins
		// left's and right's keys, and index 0 gives {0}.
		ControllerClient.type = CVControllerManager.CV2_TYPE;
		assertArrayEquals(new int[]{1, 2, 3}, manager.getControllerKeyEventUEExt());
		assertArrayEquals(new int[]{0}, manager.getControllerKeyEventUEExt(0));
		// These static getters take the index as it is, so 1 is right.
		assertArrayEquals(new int[]{5, 6}, CVControllerManager.getControllerTouchEventUEExt(1));
		assertEquals(7, CVControllerManager.getControllerGripValueUEExt(1));
		assertEquals(8, CVControllerManager.getControllerSensorStatus(1));
	}

	@Test
	public void controllerThreadStartsOnlyWhenBoundWithTheSetStates() {
		// Before binding, starting the thread does nothing.
		manager.enable6Dof(false, true);
		manager.startControllerThread();
		assertFalse(ControllerClient.threadStarted);
		bind();
		// Stopping records the states set by enable6Dof, here head 0 and hand 1, and unregisters
		// the callback.
		manager.stopControllerThread();
		assertFalse(ControllerClient.threadStarted);
		assertArrayEquals(new int[]{0, 1}, ControllerClient.threadSensorStates);
		assertNull(ControllerClient.callback);
		manager.enable6Dof(true, false);
		// Restarting registers the callback again and sends the new states.
		manager.startControllerThread();
		idle();
		assertArrayEquals(new int[]{1, 0}, ControllerClient.threadSensorStates);
		assertNotNull(ControllerClient.callback);
		assertEquals(Arrays.asList("bindSuccess", "threadStart", "threadStart"), calls);
	}
}
