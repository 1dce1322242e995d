/*
 * Describes one training as serializable data: a name, flags for two players, help and inner, the
 * section it belongs to, a format version and an ordered list of stages. Stages are added,
 * replaced, removed and read by index. Trainings sort by name.
 */
package com.jalvotra.badmintoncourttraining.train;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Training implements Serializable, Comparable<Training>
{
	private int id;
	private String name;
    private boolean twoPlayers;
    private boolean help;
    /**
     * -1 is the value kept until a section is set.
     */
    private int sectionId = -1;
    private String sectionName;

    public static final float VERSION = 1.0f;
	/**
	 * New instances start at the current VERSION; setVersion can record another value.
	 */
	private float version = VERSION;
    private boolean inner;

	private List<Stage> stages;

	public Training() {
		stages = new ArrayList<Stage>();
	}

    public Training(int id, String name, boolean twoPlayers, boolean help, int sectionId, String sectionName) {
        this();
        this.id = id;
        this.name = name;
        this.twoPlayers = twoPlayers;
        this.help = help;
        this.sectionId = sectionId;
        this.sectionName = sectionName;
    }

	

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}


	public String getName()
	{
		return name;
	}

    public void setName(String name)
    {
        this.name = name;
    }

    public void addStage(Stage stage) {
		stages.add(stage);
	}

	public void setStage(int i, Stage stage) {
		stages.set(i, stage);
	}

	public int getStageCount()
	{
		return stages.size();
	}

	public Stage getStage(int i)
	{
		return stages.get(i);
	}

	/**
	 * Stage does not override equals, so this removes the first entry that is the same object; a
	 * different Stage with equal data stays.
	 */
	public void removeStage(Stage stage) {
		stages.remove(stage);
	}

	public void setTwoPlayers(boolean twoPlayers)
	{
		this.twoPlayers = twoPlayers;
	}

	public boolean getTwoPlayers()
	{
		return twoPlayers;
	}

    public void setHelp(boolean help)
    {
        this.help = help;
    }

    public boolean getHelp()
    {
        return help;
    }

    public void setSectionId(int id)
    {
        sectionId = id;
    }

    public int getSectionId()
    {
        return sectionId;
    }

    public void setSectionName(String name) {
        sectionName = name;
    }

    public String getSectionName() {
        return sectionName;
    }

    public void setVersion(float version) {
        this.version = version;
    }

    public float getVersion() {
        return version;
    }

    public void setInner(boolean inner) {
        this.inner = inner;
    }

    public boolean getInner() {
        return inner;
    }

	@Override
	public String toString()
	{
		return name;
	}

	/**
	 * Returns the backing list, so edits made through it change the training.
	 */
	public List<Stage> getStages() {
		return stages;
	}

	/**
	 * When either name is null the result is 0, so such a training counts as equal to any other.
	 * The names "Net" and "Smash" give a negative result, placing "Net" first.
	 */
	public int compareTo(Training other) {
        int ret = 0;
	    if (name != null && other.getName() != null){
            ret = name.compareTo(other.getName());
        }

        return ret;
    }
}
