/*
 * Checks Messager, the framed message link between two phones, over Robolectric Bluetooth sockets.
 * joinedSockets feeds each socket's output into the other's input, so two Messagers can talk
 * within one JVM. One test instead writes raw frames into a single socket's input and reads its
 * acknowledgements from the output sink. randomTraining and joinedSockets are public and static,
 * so TwoPhonesTest uses them too. Each Messager a test starts is stopped after that test.
 */
package com.jalvotra.badmintoncourttraining.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.jalvotra.badmintoncourttraining.train.Point;
import com.jalvotra.badmintoncourttraining.train.Stage;
import com.jalvotra.badmintoncourttraining.train.Training;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class MessagerTest {

    /**
     * The ends under test; either may stay null, which stop() allows for.
     */
    private Messager a, b;

    /** Two sockets whose streams are joined: what one writes, the other reads. */
    public static BluetoothSocket[] joinedSockets(BluetoothSocket first) {
        // Shadow.newInstanceOf builds a BluetoothSocket with no device behind it.
        BluetoothSocket second = Shadow.newInstanceOf(BluetoothSocket.class);
        // Cross-wiring: first writes into second's input feeder, and the next line does the
        // reverse.
        shadowOf(first).setOutputStream(shadowOf(second).getInputStreamFeeder());
        shadowOf(second).setOutputStream(shadowOf(first).getInputStreamFeeder());
        return new BluetoothSocket[] {first, second};
    }

    @After
    public void stop() {
        if (a != null) a.stop();
        if (b != null) b.stop();
    }

    /** A training of the random kind: no name, many moves. */
    public static Training randomTraining(int moves) {
        // One stage per move, each with one first-player point. The speed cycles through 8 to 12
        // as 8 + i % 5; for example, i = 49 gives 8 + 4 = 12, which the first test checks for
        // stage 49.
        Training training = new Training();
        for (int i = 0; i < moves; i++) {
            Stage stage = new Stage();
            stage.setSpeed(8 + i % 5);
            Point point = new Point(true);
            point.set(new Point(i % 6, i % 7));
            stage.addPoint1(point);
            training.addStage(stage);
        }
        return training;
    }

    @Test
    public void trainingTravelsWholeAndIsAcknowledged() {
        BluetoothSocket[] sockets = joinedSockets(Shadow.newInstanceOf(BluetoothSocket.class));
        a = new Messager(sockets[0]);
        b = new Messager(sockets[1]);
        a.start();
        b.start();

        Message message = new Message(Message.TRAINING);
        message.setTraining(randomTraining(50));
        // true from sendMessage means the other end acknowledged; a 50-stage training must arrive
        // whole.
        assertTrue(a.sendMessage(message));
        Message received = b.waitForMessage(5);
        assertEquals(Message.TRAINING, received.getType());
        assertEquals(50, received.getTraining().getStageCount());
        assertEquals(12f, received.getTraining().getStage(49).getSpeed(), 0f);

        Message error = new Message(Message.ERROR);
        error.setText("versions differ");
        assertTrue(b.sendMessage(error));
        received = a.waitForMessage(5);
        assertEquals("versions differ", received.getText());
        // b's error is b's first message, so it carries id 1 even though a sent one before: each
        // side numbers its own messages.
        assertEquals(1, received.getId());
    }

    /**
     * Writes one frame as the tests expect Messager to read it: four start marker bytes, then type
     * and id as big-endian ints, then four end marker bytes.
     */
    private static void frame(DataOutputStream out, int type, int id) throws IOException {
        out.write(new byte[] {0x7B, 0x7B, 0x7B, 0x7B});
        out.writeInt(type);
        out.writeInt(id);
        out.write(new byte[] {0x7E, 0x7E, 0x7E, 0x7E});
        out.flush();
    }

    @Test
    public void resentFrameIsAcknowledgedAgainButDeliveredOnce() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        a = new Messager(socket);
        a.start();
        DataOutputStream peer = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        // Stray bytes before the first frame, including a run of end markers; the test expects
        // them to be skipped.
        peer.write(new byte[] {1, 0x7E, 0x7E, 0x7E, 0x7E, 2});
        // The same frame twice with id 7, as a peer would resend it when an acknowledgement is
        // lost.
        frame(peer, Message.START, 7);
        frame(peer, Message.START, 7);

        assertEquals(Message.START, a.waitForMessage(2).getType());
        // The second copy is not delivered: nothing more arrives within the wait.
        assertNull(a.waitForMessage(1));
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Both copies are still acknowledged: two ARRIVE frames with id 7 come out of the sink,
        // and their marker ints are read past.
        for (int i = 0; i < 2; i++) {
            DataInputStream in = new DataInputStream(sink);
            in.readInt();
            assertEquals(Message.ARRIVE, in.readInt());
            assertEquals(7, in.readInt());
            in.readInt();
        }

        // A frame whose start markers come in two parts still arrives.
        peer.write(new byte[] {0x7B, 0x7B});
        peer.flush();
        // The pause makes the reader see the first two marker bytes alone before the rest comes.
        Thread.sleep(200);
        peer.write(new byte[] {0x7B, 0x7B});
        peer.writeInt(Message.STOP);
        peer.writeInt(8);
        peer.write(new byte[] {0x7E, 0x7E, 0x7E, 0x7E});
        peer.flush();
        assertEquals(Message.STOP, a.waitForMessage(2).getType());

        // Nobody acknowledges a message sent to a silent peer.
        assertFalse(a.sendMessage(new Message(Message.NEXT), 1));
    }

    @Test
    public void aMessageWaitingWhileSendingIsKept() {
        BluetoothSocket[] sockets = joinedSockets(Shadow.newInstanceOf(BluetoothSocket.class));
        a = new Messager(sockets[0]);
        b = new Messager(sockets[1]);
        a.start();
        b.start();
        // Both sides number their first message 1; b's START waits in a's queue when a sends.
        assertTrue(b.sendMessage(new Message(Message.START)));
        assertTrue(a.sendMessage(new Message(Message.STOP)));
        // b's START, which arrived while a waited for its own acknowledgement, is still delivered.
        assertEquals(Message.START, a.waitForMessage(2).getType());
        assertEquals(Message.STOP, b.waitForMessage(2).getType());
    }
}
