/*
 * Exchanges Message objects over a Bluetooth socket as framed binary records with
 * acknowledgements. After start(), a background thread in run() writes queued outgoing messages
 * and reads incoming frames into inMessages. It answers every non-ARRIVE frame with an ARRIVE that
 * carries the same id. Callers send with sendMessage, which queues the message and waits for that
 * matching ARRIVE. They receive with getMessage or waitForMessage. stop() clears the loop flag,
 * waits up to 2 s for the thread and then closes the socket.
 */
package com.jalvotra.badmintoncourttraining.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.jalvotra.badmintoncourttraining.files.BadmintonXML;
import com.jalvotra.badmintoncourttraining.train.Training;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Messager implements Runnable {
    private static final byte BB = 0x7B;
    private static final byte EE = 0x7E;
    /**
     * Only the starting capacity of a frame buffer; ByteArrayOutputStream grows past it, so this
     * is 512 KiB (512 × 1024), not a size limit.
     */
    private static final int BUFFER_SIZE = 524288;
    /**
     * Number of repeated start or end bytes around a frame; sendMessage also uses it to scale its
     * acknowledgement polls.
     */
    private static final int MARKER_COUNT = 4;

    private BluetoothSocket socket;
    // The polling thread fills and empties these while callers use them.
    private Queue<Message> inMessages = new ConcurrentLinkedQueue<>();
    private Queue<Message> outMessages = new ConcurrentLinkedQueue<>();
    /**
     * Ids of peer messages already queued in inMessages. A resent frame with one of these ids is
     * acknowledged again but not delivered twice. Only the polling thread reads or changes it.
     */
    private List<Integer> arrivedMessagesId = new ArrayList<>();
    /**
     * Cleared by stop() so that run() leaves its loop.
     */
    private boolean active;
    private Thread thread;
    /**
     * Source of outgoing ids; sendMessage increments it before its first send, so the first
     * message gets id 1.
     */
    private int messageId;

    public Messager(BluetoothSocket socket) {
        this.socket = socket;
    }

    // Frame layout: MARKER_COUNT x BB, type, id, optional payload, MARKER_COUNT x EE
    private void writeMessage(Message message) {
        // An I/O error drops the frame without notice; a lost frame is covered only by the resends
        // in sendMessage.
        try {
            DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());

            for (int i = 0; i < MARKER_COUNT; i++)
                dataOutputStream.write(BB);

            // Both fields go out as four-byte big-endian ints, the order that readMessageContent
            // reads them back in.
            dataOutputStream.writeInt(message.getType());
            dataOutputStream.writeInt(message.getId());

            if (message.getType() == Message.TRAINING)
                writeTraining(dataOutputStream, message);

            // writeUTF sends a two-byte length, then the text in modified UTF-8, which matches
            // readUTF on the receiving side.
            if (message.getType() == Message.ERROR)
                dataOutputStream.writeUTF(message.getText());

            for (int i = 0; i < MARKER_COUNT; i++)
                dataOutputStream.write(EE);

            dataOutputStream.flush();
        } catch (IOException e) {
        }
    }

    private Message readMessage() {
        try {
            DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream content = null;
            // Each counter counts consecutive start or end bytes; any other byte resets it to 0.
            int bb = 0;
            int ee = 0;

            // Once a frame or its start markers have begun, the rest is waited for: a frame arrives
            // in parts.
            while (content != null || bb > 0 || dataInputStream.available() > 0) {
                // read blocks until a byte arrives, so a frame whose start has been seen is waited
                // for even when nothing more is available yet.
                int b = dataInputStream.read();
                if (b < 0)
                    break;
                bb = b == BB ? bb + 1 : 0;
                ee = b == EE ? ee + 1 : 0;
                // The start bytes are never stored, because content is created only after the
                // fourth one. The four end bytes are stored, since each is written before the
                // count check. For an OK frame (20 bytes on the wire), content ends up with 12
                // bytes: type, id and the four end bytes.
                if (content != null)
                    content.write(b);

                // A new run of four start bytes, even inside a frame, discards what was gathered
                // and begins again.
                if (bb == MARKER_COUNT)
                    content = new ByteArrayOutputStream(BUFFER_SIZE);

                // End markers seen before any start are ignored, because content is still null.
                if (ee == MARKER_COUNT && content != null)
                    return readMessageContent(content);
            }
        } catch (IOException e) {
        }
        // Returns null when the available input holds no frame start, when the stream ends before
        // a frame is complete, or on an I/O error.
        return null;
    }

    private Message readMessageContent(ByteArrayOutputStream content) throws IOException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(content.toByteArray());
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        // Reads the fields from the front in write order; the trailing end-marker bytes are left
        // unread.
        int type = dataInputStream.readInt();
        int id = dataInputStream.readInt();

        Message message = new Message(type);
        message.setId(id);

        if (type == Message.TRAINING) {
            // Only the first parsed training is kept; if the list is empty, the training stays
            // null.
            List<Training> trainings = BadmintonXML.loadTrainings(dataInputStream);
            if (!trainings.isEmpty())
                message.setTraining(trainings.get(0));
        }

        if (type == Message.ERROR) {
            message.setText(dataInputStream.readUTF());
        }

        return message;
    }

    private void writeTraining(OutputStream outputStream, Message message) {
        // The single training is saved as a whole XML document with one Training element, which
        // readMessageContent parses back with loadTrainings.
        ArrayList<Training> list = new ArrayList<>();
        list.add(message.getTraining());
        BadmintonXML.saveTraining(list, outputStream);
    }

    /**
     * Resends up to 25 times. After each send it polls for the acknowledgement tryCount *
     * MARKER_COUNT times, 10 ms apart. With tryCount 5 that is 20 polls, about 200 ms per try and
     * about 5 s before giving up. Holding the inMessages lock blocks other callers of getMessage
     * meanwhile; the peer's own messages polled here are queued again for them.
     */
    public boolean sendMessage(Message message, int tryCount) {
        List<Message> peerMessages = new ArrayList<>();
        synchronized (inMessages) {
            // The id is assigned once, before the retries, so every resend carries the same id and
            // the receiver's arrivedMessagesId check keeps it from being queued twice.
            messageId++;
            message.setId(messageId);
            for (int i = 0; i < 25; i++) {
                synchronized (outMessages) {
                    // Each try queues the same object again, and run() writes at most one queued
                    // message per pass of about 20 ms.
                    outMessages.offer(message);
                }

                for (int j = 0; j < tryCount * MARKER_COUNT; j++) {
                    // getMessage takes the inMessages lock again; this thread already holds it,
                    // and Java monitors allow that.
                    Message answerMessage = getMessage();
                    // Only an ARRIVE carries this side's id; stale ARRIVEs are dropped.
                    if (answerMessage != null && answerMessage.getType() == Message.ARRIVE
                            && answerMessage.getId() == messageId) {
                        // Peer messages set aside during the wait go back at the tail of the
                        // queue, after anything the polling thread added meanwhile.
                        inMessages.addAll(peerMessages);
                        return true;
                    }
                    if (answerMessage != null && answerMessage.getType() != Message.ARRIVE)
                        peerMessages.add(answerMessage);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }
            inMessages.addAll(peerMessages);
        }
        return false;
    }

    public boolean sendMessage(Message message) {
        return sendMessage(message, 5);
    }

    public Message getMessage() {
        // Locking here is what lets sendMessage hold off all other readers for the whole send.
        synchronized (inMessages) {
            return inMessages.poll();
        }
    }

    public Message waitForMessage(int seconds) {
        try {
            // Makes seconds × 50 polls, sleeping 20 ms after each empty one; the default of 5
            // gives 250 polls, about 5 s. ARRIVEs are discarded without a sleep but still use up a
            // poll.
            for (int i = 0; i < seconds * 50; i++) {
                Message message = getMessage();
                if (message != null) {
                    if (message.getType() == Message.ARRIVE)
                        continue;
                    return message;
                } else
                    Thread.sleep(20);
            }
        } catch (Exception e) {
        }
        // Returns null on timeout or when the sleep is interrupted.
        return null;
    }

    public Message waitForMessage() {
        return waitForMessage(5);
    }

    public void start() {
        active = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        active = false;
        if (thread != null && thread.isAlive())
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
            }
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void run() {
        while (active) {
            try {
                // Sends at most one outgoing message per pass, before checking for input.
                Message messageToSend = outMessages.poll();
                if (messageToSend != null)
                    writeMessage(messageToSend);

                // readMessage is entered only when bytes are waiting, but it may then block until
                // its frame is complete.
                if (socket.getInputStream().available() > 0) {
                    Message messageInput = readMessage();

                    if (messageInput != null) {
                        // ARRIVEs acknowledge this side's sends and are passed to sendMessage
                        // without a reply, so two sides never acknowledge each other's
                        // acknowledgements.
                        if (messageInput.getType() == Message.ARRIVE) {
                            inMessages.offer(messageInput);
                        } else if (arrivedMessagesId.contains(messageInput.getId())) {
                            Message messageArrive = new Message(Message.ARRIVE);
                            messageArrive.setId(messageInput.getId());
                            writeMessage(messageArrive);
                        } else {
                            inMessages.offer(messageInput);
                            Message messageArrive = new Message(Message.ARRIVE);
                            messageArrive.setId(messageInput.getId());
                            writeMessage(messageArrive);
                            arrivedMessagesId.add(messageInput.getId());
                        }
                    }
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // A dropped connection throws on every pass, so the pause is kept here too.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
