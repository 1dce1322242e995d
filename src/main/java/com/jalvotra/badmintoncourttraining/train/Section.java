package com.jalvotra.badmintoncourttraining.train;

import java.util.Objects;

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
		return o instanceof Section && Objects.equals(name, ((Section) o).name);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(name);
	}

	@Override
	public String toString()
	{
		return name;
	}
}
