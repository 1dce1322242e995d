package com.jalvotra.badmintoncourttraining.train;

/**
 * A named group of trainings. Sections are told apart by name.
 */
public class Section
{
	private int id;
	private String name;

	public Section(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId()
	{
		return id;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Section)) return false;
		String other = ((Section) o).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode()
	{
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString()
	{
		return name;
	}
}
