/*
 * Exercises the two-phone mode, in which a trainer phone and a player phone exchange messages over
 * Bluetooth through Messager. Robolectric's Bluetooth shadows replace the radio: setUp turns the
 * adapter on and bonds one device. MessagerTest.joinedSockets cross-wires two sockets, so a
 * Messager held by the test acts as the other phone. Trainer-side tests read what that peer gets
 * with receive. The player-side test connects as a trainer through the ListeningSocket shadow and
 * reads replies with answer. tearDown stops the peer even when a test fails.
 */
package com.jalvotra.badmintoncourttraining;

import static com.jalvotra.badmintoncourttraining.TestSupport.tapButton;
import static com.jalvotra.badmintoncourttraining.TestSupport.waitMillis;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvotra.badmintoncourttraining.bluetooth.Message;
import com.jalvotra.badmintoncourttraining.bluetooth.Messager;
import com.jalvotra.badmintoncourttraining.bluetooth.MessagerTest;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwoPhonesTest {

    /**
     * Built from the same UUID string MainActivity exposes, so the socket made in the first test
     * is for the badminton service.
     */
    private static final UUID UUID_BADMINTON = UUID.fromString(MainActivity.BADMINTON_UUID);
    /**
     * The one bonded device, the single row the devices dialog is expected to show.
     */
    private BluetoothDevice device;
    /**
     * The test's own end of a link; only some tests set it, and tearDown stops it.
     */
    private Messager peer;

    @Before
    public void setUp() {
        TestSupport.registerSound();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Player phone");
        // Set.of makes this device the only bonded one, so the devices list starts with exactly
        // one row.
        shadowOf(adapter).setBondedDevices(Set.of(device));
    }

    @After
    public void tearDown() {
        // Still null in tests that never open a link, such as the toast and pairing tests.
        if (peer != null) peer.stop();
    }

    /** Collects what the peer receives for a while, acknowledged as the player would. */
    private List<Integer> receive(long millis) {
        // Polls every 20 ms through waitMillis, which also idles the main looper so the app's
        // posts run. Every message type except ARRIVE is kept; ARRIVE is the acknowledgement frame
        // MessagerTest reads back, so skipping it leaves only what the trainer sent.
        List<Integer> types = new ArrayList<>();
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            waitMillis(20);
            Message message = peer.getMessage();
            // getMessage can return null when nothing is pending, so each poll is checked.
            if (message != null && message.getType() != Message.ARRIVE)
                types.add(message.getType());
        }
        return types;
    }

    /** Random training from the two-devices list: the intent that starts the trainer. */
    private Intent randomTrainingForTwoDevices() {
        // The form callback fills the moves field with 12, the count the first test checks when
        // the training arrives.
        Intent trainer = RandomTrainingActivityTest.startFromList(SelectActivity.TRAINING_TWO_DEVICES,
                form -> ((EditText) form.findViewById(R.id.editTextMovesCount)).setText("12"));
        // The started intent must carry the TRAINER type; 0 is only the fallback for a missing
        // extra.
        assertEquals(TrainingActivity.TRAINER, trainer.getIntExtra(TrainingActivity.PARAM_TRAINING_TYPE, 0));
        return trainer;
    }

    private static ListView devicesList(TrainingActivity activity) {
        // Takes the first fragment the activity has added as the devices dialog; the cast fails if
        // another fragment comes first.
        DevicesDialog dialog = (DevicesDialog) activity.getSupportFragmentManager().getFragments().get(0);
        return dialog.getView().findViewById(R.id.listViewDevices);
    }

    @Test
    public void trainerSendsTheTrainingAndLeadsThePlayer() throws Exception {
        // The peer gets the joined partner of this socket, so what goes into one end comes out of
        // the other.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID_BADMINTON);
        peer = new Messager(MessagerTest.joinedSockets(socket)[1]);
        peer.start();
        // A one-element array lets the lambda hand its message to the test thread; join below
        // makes the write visible.
        Message[] received = new Message[1];
        // Acts as the player phone: it takes the first message and answers OK, on its own thread
        // so the answer can arrive while the test thread drives the UI.
        Thread player = new Thread(() -> {
            received[0] = peer.waitForMessage(15);
            peer.sendMessage(new Message(Message.OK), 8);
        });
        player.start();

        ActivityController<TrainingActivity> controller =
                Robolectric.buildActivity(TrainingActivity.class, randomTrainingForTwoDevices()).setup();
        TrainingActivity trainer = controller.get();
        BadmintonField field = trainer.findViewById(R.id.badmintonFieldTraining);
        // The info stays hidden until a device is chosen and the player accepts the training, as
        // checked after the join.
        assertFalse(field.getInfoVisible());
        ListView devices = devicesList(trainer);
        assertEquals("Player phone", devices.getItemAtPosition(0).toString());
        shadowOf(devices).performItemClick(0);
        // Blocks until the player thread has received and answered, so received[0] is set for the
        // checks below.
        player.join();

        assertEquals(Message.TRAINING, received[0].getType());
        // The first-player points of all stages together must equal the 12 moves entered in the
        // form.
        int moves = 0;
        for (Stage stage : received[0].getTraining().getStages())
            moves += stage.getPointCount1();
        assertEquals(12, moves);
        assertTrue(field.getInfoVisible());

        // Drawing first gives the field its button rectangles, which tapButton reads by
        // reflection.
        TestSupport.draw(field);
        tapButton(field, "buttonStartRect");
        // 6500 ms covers the countdown and the first moves. START must come first, with NEXT and
        // ALIVE somewhere after it. Passing types.toString() makes a failure show what actually
        // came.
        List<Integer> types = receive(6500);
        assertEquals(Message.START, (int) types.get(0));
        assertTrue(types.toString(), types.contains(Message.NEXT));
        assertTrue(types.toString(), types.contains(Message.ALIVE));
        tapButton(field, "buttonStopRect");
        // Stop must reach the peer as STOP within half a second.
        assertTrue(receive(500).contains(Message.STOP));
        controller.pause().stop().destroy();
        // Tearing the activity down must send EXIT.
        assertTrue(receive(500).contains(Message.EXIT));
        // By then the private trainerThread, read by reflection, must have ended.
        assertFalse(((Thread) TestSupport.get(trainer, "trainerThread")).isAlive());
    }

    @Test
    public void trainerWithoutAnAnswerShowsItsToastAndTheDevicesAgain() {
        // The main menu is built first, as in a real launch, before the select screen is opened
        // directly with the two-devices type.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent selectIntent = new Intent(RuntimeEnvironment.getApplication(), SelectActivity.class);
        selectIntent.putExtra(SelectActivity.PARAM_SELECT_TYPE, SelectActivity.TRAINING_TWO_DEVICES);
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, selectIntent).setup().get();
        // Row 2 of the two-devices list starts a training activity, built next from the intent it
        // fires.
        shadowOf((ListView) select.findViewById(R.id.listViewTraining)).performItemClick(2);
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class,
                shadowOf(select).getNextStartedActivity()).setup();
        DevicesDialog first = (DevicesDialog) controller.get().getSupportFragmentManager().getFragments().get(0);

        // No peer is wired here, so nothing answers the connection to the bonded device.
        shadowOf(devicesList(controller.get())).performItemClick(0);
        // 100 ms with the looper idling lets the failure post its toast and reopen the dialog.
        waitMillis(100);
        assertEquals(controller.get().getString(R.string.cannot_connect_by_bluetooth), ShadowToast.getTextOfLatestToast());
        DevicesDialog again = (DevicesDialog) controller.get().getSupportFragmentManager().getFragments().get(0);
        // The dialog must be a new instance, not the first one shown again, and it must be on
        // screen.
        assertTrue(again != first && again.getDialog().isShowing());
        controller.pause().stop().destroy();
    }

    /** Records the server socket the player listens on, so that a trainer can connect to it. */
    @Implements(BluetoothServerSocket.class)
    public static class ListeningSocket extends ShadowBluetoothServerSocket {
        /**
         * Written in accept on whichever thread the player listens on and polled from the test
         * thread; volatile makes the write visible there.
         */
        static volatile ListeningSocket listening;

        @Implementation
        @Override
        protected BluetoothSocket accept(int timeout) throws IOException {
            // Recorded before delegating, so the socket is known while accept is still waiting for
            // a connection.
            listening = this;
            return super.accept(timeout);
        }
    }

    /** A trainer connects to the listening player; returns the trainer's end. */
    private Messager connectTrainer() {
        // Waits up to five seconds for the player to listen; if it never does, listening stays
        // null and the next line throws.
        long end = System.currentTimeMillis() + 5000;
        while (ListeningSocket.listening == null && System.currentTimeMillis() < end)
            waitMillis(20);
        // deviceConnected hands the listening player a socket as if the bonded device had
        // connected; the test's Messager takes that socket's joined partner.
        Messager trainer = new Messager(MessagerTest.joinedSockets(ListeningSocket.listening.deviceConnected(device))[1]);
        trainer.start();
        return trainer;
    }

    /**
     * Like receive, but returns the first message that is not ARRIVE, or null once millis
     * milliseconds have passed without one.
     */
    private Message answer(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            waitMillis(20);
            Message message = peer.getMessage();
            if (message != null && message.getType() != Message.ARRIVE)
                return message;
        }
        return null;
    }

    @Test
    @Config(shadows = ListeningSocket.class)
    public void playerFollowsTheTrainer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonWaitForConnection).performClick();
        // The main menu starts the player screen for a result, so the intent is taken from that
        // queue.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TrainingActivity.PLAYER, intent.getIntExtra(TrainingActivity.PARAM_TRAINING_TYPE, 0));
        ActivityController<TrainingActivity> controller = Robolectric.buildActivity(TrainingActivity.class, intent).setup();
        BadmintonField field = controller.get().findViewById(R.id.badmintonFieldTraining);

        peer = connectTrainer();
        Message training = new Message(Message.TRAINING);
        // Database training 3 is the one the player must accept.
        training.setTraining(new Database(main).loadTraining(3));
        assertTrue(peer.sendMessage(training));
        // The player must answer OK within three seconds.
        assertEquals(Message.OK, answer(3000).getType());
        assertTrue(field.getPlayer2().isVisible());
        assertEquals("Stage: 1/1", TestSupport.get(field, "text1"));

        assertTrue(peer.sendMessage(new Message(Message.START)));
        assertTrue(peer.sendMessage(new Message(Message.NEXT)));
        // 5700 ms outlast the countdown that START began; by then NEXT has moved the drill to
        // point 2.
        waitMillis(5700);
        assertTrue(field.getActive());
        assertEquals("Point: 2/3", TestSupport.get(field, "text2"));
        assertTrue(peer.sendMessage(new Message(Message.STOP)));
        waitMillis(300);
        assertFalse(field.getActive());
        assertEquals("Point: 1/3", TestSupport.get(field, "text2"));

        // The trainer leaves: the court is cleared and the player listens again.
        ListeningSocket.listening = null;
        // listening was cleared just above, so the next connectTrainer waits for the player's new
        // accept and does not reuse the old server socket.
        assertTrue(peer.sendMessage(new Message(Message.EXIT)));
        waitMillis(300);
        assertFalse(field.getPlayer1().isVisible());
        peer.stop();

        // A training of another version is refused with a text.
        peer = connectTrainer();
        Training other = new Database(main).loadTraining(2);
        // Version 2.0 differs from the player's, so the player refuses the training.
        other.setVersion(2.0f);
        training = new Message(Message.TRAINING);
        training.setTraining(other);
        assertTrue(peer.sendMessage(training));
        Message error = answer(3000);
        assertEquals(Message.ERROR, error.getType());
        assertEquals(main.getString(R.string.versions_are_different), error.getText());
        // The pause lets the ERROR exchange settle before the activity is torn down.
        waitMillis(300);
        controller.pause().stop().destroy();
        waitMillis(500);
        // After destroy, the last server socket the player listened on must be closed; the
        // shadow's private closed flag is read by reflection.
        assertTrue(TestSupport.<Boolean>get(ListeningSocket.listening, "closed"));
    }

    @Test
    public void findAndPairADevice() {
        // The adapter starts off, so the trainer must first ask for Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrainingActivity.class);
        intent.putExtra(TrainingActivity.PARAM_TRAINING_TYPE, TrainingActivity.TRAINER);
        // A three-move training goes in as the Training extra, skipping the select screens.
        intent.putExtra("Training", MessagerTest.randomTraining(3));
        TrainingActivity trainer = Robolectric.buildActivity(TrainingActivity.class, intent).setup().get();
        // Bluetooth is off: the dialog asks to turn it on; accepting always-discoverable answers 0.
        Intent turnOn = shadowOf(trainer).getNextStartedActivityForResult().intent;
        // The request is for discoverability, the action the app starts when Bluetooth is off.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, turnOn.getAction());
        // Bluetooth is turned on in the shadow before the result is delivered, so the dialog can
        // list the bonded device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(trainer).receiveResult(turnOn, 0, null);
        assertEquals(1, devicesList(trainer).getCount());
        DevicesDialog dialog = (DevicesDialog) trainer.getSupportFragmentManager().getFragments().get(0);
        TextView title = dialog.getDialog().findViewById(android.R.id.title);
        assertTrue(title.isShown());
        // The dialog's title must be visible and read connected_devices.
        assertEquals(trainer.getString(R.string.connected_devices), title.getText().toString());
        dialog.getView().findViewById(R.id.buttonFindDevices).performClick();
        Intent find = shadowOf(trainer).getNextStartedActivityForResult().intent;
        ActivityController<DevicesActivity> controller = Robolectric.buildActivity(DevicesActivity.class, find).setup();
        DevicesActivity devicesActivity = controller.get();
        // Opening the devices screen starts discovery.
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        BluetoothDevice racket = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(racket).setName("Second phone");
        shadowOf(racket).setCreatedBond(true);
        // Two discovery broadcasts: the unbonded racket, then device, marked bonded just before
        // its broadcast. Only the racket must be listed, so devices that are already bonded stay
        // out of the list.
        for (BluetoothDevice found : new BluetoothDevice[] {racket, device}) {
            if (found == device)
                shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            Intent broadcast = new Intent(BluetoothDevice.ACTION_FOUND);
            broadcast.putExtra(BluetoothDevice.EXTRA_DEVICE, found);
            devicesActivity.sendBroadcast(broadcast);
        }
        waitMillis(50);
        ListView list = devicesActivity.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals("Second phone", list.getItemAtPosition(0).toString());
        // Refresh empties the list; the racket is then found again as its only row.
        devicesActivity.findViewById(R.id.buttonRefresh).performClick();
        assertEquals(0, list.getCount());
        Intent foundAgain = new Intent(BluetoothDevice.ACTION_FOUND);
        foundAgain.putExtra(BluetoothDevice.EXTRA_DEVICE, racket);
        devicesActivity.sendBroadcast(foundAgain);
        waitMillis(50);

        // Clicking the row starts pairing. The shadow then marks the racket bonded and adds it to
        // the adapter's bonded set, and a bond-state broadcast tells the activity. The activity
        // must finish with RESULT_OK.
        shadowOf(list).performItemClick(0);
        shadowOf(racket).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(device, racket));
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        bonded.putExtra(BluetoothDevice.EXTRA_DEVICE, racket);
        devicesActivity.sendBroadcast(bonded);
        waitMillis(50);
        assertTrue(devicesActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devicesActivity).getResultCode());
        controller.pause().stop().destroy();

        // Returning that result to the trainer refreshes its dialog, which must now list both
        // bonded devices.
        shadowOf(trainer).receiveResult(find, Activity.RESULT_OK, null);
        assertEquals(2, devicesList(trainer).getCount());
    }
}
