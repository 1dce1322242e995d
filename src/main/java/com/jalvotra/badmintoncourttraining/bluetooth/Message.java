/*
 * Holds one message for the Bluetooth link: a type from the constants below, an id and, depending
 * on the type, a training or a text. Only the type is set at construction; id, training and text
 * stay 0 or null until a setter runs.
 */
package com.jalvotra.badmintoncourttraining.bluetooth;

import com.jalvotra.badmintoncourttraining.train.Training;

public class Message {
    /**
     * Messager writes the type as a four-byte int, and only TRAINING and ERROR carry a payload
     * after the id.
     */
    public final static int ARRIVE = 1;
    public final static int OK = 2;
    public final static int ERROR = 3;
    public final static int TRAINING = 4;
    public final static int START = 5;
    public final static int STOP = 6;
    public final static int NEXT = 7;
    public final static int EXIT = 8;
    public final static int ALIVE = 9;

    private int type;
    private int id;
    private Training training;
    private String text;

    public Message(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTraining(Training training) {
        this.training = training;
    }

    public Training getTraining() {
        return training;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
