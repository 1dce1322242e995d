package com.jalvotra.badmintoncourttraining;

import java.util.ArrayList;
import java.util.List;

/**
 * Класс, описывающий сетку на игровой площадке
 */
public class FieldGrid
{
	// шаг сетки по Х
	private float stepX = 10f;
	// шаг сетки по Y
	private float stepY = 10f;

	// координаты сетки по x
	private List<Float> gridXList;
	// координаты сетки по y
	private List<Float> gridYList;

	/**
	 * Конструктор
	 * @param xListCapacity первоначальное количество x значений сетки
	 * @param yListCapacity первоначальное количество y значений сетки
	 */
	public FieldGrid(int xListCapacity, int yListCapacity) {
		gridXList = new ArrayList<>(xListCapacity);
		gridYList = new ArrayList<>(yListCapacity);
	}

	/**
	 * Получение шага сетки по Х
	 *
	 * @return шаг сетки по Х
	 */
	public float getStepX() {
		return stepX;
	}

	/**
	 * Установка шага сетки по Х
	 *
	 * @param value шаг сетки по Х
	 */
	public void setStepX(float value) {
		if (value > 0) {
			stepX = value;
		}
	}

	/**
	 * Получение шага сетки по Y
	 *
	 * @return шаг сетки по Y
	 */
	public float getStepY() {
		return stepY;
	}

	/**
	 * Установка шага сетки по Y
	 *
	 * @param value шаг сетки по Y
	 */
	public void setStepY(float value) {
		if (value > 0) {
			stepY = value;
		}
	}

	/**
	 * Добавить значение координаты x
	 *
	 * @param coord значение координаты x
	 */
	public void addX(float coord) {
		if (!gridXList.isEmpty()) {
			Float last = gridXList.get(gridXList.size() - 1);
			if (coord <= last) {
				throw new IllegalArgumentException();
			}
			float curX = last;
			float endX = last + (coord - last) / 2f;
			do {
				curX += stepX;
				if (endX - curX >= stepX) {
					gridXList.add(curX);
				} else {
					break;
				}
			} while (true);

			// для равномерности расчет отталкиваемся от последней координаты в массиве
			float currentStep = endX - gridXList.get(gridXList.size() - 1);

			gridXList.add(endX);

			curX = endX;
			endX = coord - stepX / 2;
			do {
				curX += currentStep;
				if (curX < endX) {
					gridXList.add(curX);
					currentStep = stepX;
				} else {
					break;
				}

			} while (true);
			gridXList.add(coord);
		} else {
			gridXList.add(coord);
		}
	}

	/**
	 * Добавить значения координаты y
	 *
	 * @param coord значение координаты y
	 */
	public void addY(float coord) {
		if (!gridYList.isEmpty()) {
			Float last = gridYList.get(gridYList.size() - 1);
			if (coord <= last) {
				throw new IllegalArgumentException();
			}
			float curY = last;
			float endY = last + (coord - last) / 2f;
			do {
				curY += stepY;
				if (endY - curY >= stepY) {
					gridYList.add(curY);
				} else {
					break;
				}
			} while (true);

			// для равномерности расчет отталкиваемся от последней координаты в массиве
			float currentStep = endY - gridYList.get(gridYList.size() - 1);

			gridYList.add(endY);

			curY = endY;
			endY = coord - stepY / 2;
			do {
				curY += currentStep;
				if (curY < endY) {
					gridYList.add(curY);
					currentStep = stepY;
				} else {
					break;
				}

			} while (true);
			gridYList.add(coord);
		} else {
			gridYList.add(coord);
		}
	}

	/**
	 * Получение количества координат x
	 *
	 * @return количества координат x
	 */
	public int getGridXCount() {
		return gridXList.size();
	}

	/**
	 * Получение количества координат y
	 *
	 * @return количества координат y
	 */
	public int getGridYCount() {
		return gridYList.size();
	}

	/**
	 * Получение значения координаты x
	 *
	 * @param index индекс в массиве
	 * @return значение координаты x
	 */
	public float getGridX(int index) {
		return gridXList.get(index);
	}

	/**
	 * Получение значения координаты y
	 *
	 * @param index индекс в массиве
	 * @return значение координаты y
	 */

	public float getGridY(int index) {
		return gridYList.get(index);
	}

	/**
	 * Поиск ближайшего значения координаты Х
	 *
	 * @param value значение Х, к которому нужно найти ближайшее в массиве
	 * @return значение ближайшей координаты в массиве
	 */
	public float getNearGridX(float value) {
		if (gridXList.size() == 0) {
			return 0f;
		}
		float min = Math.abs(gridXList.get(0) - value);
		int nearestIndex = 0;

		for (int i = 1; i < gridXList.size(); ++i) {
			float r = Math.abs(gridXList.get(i) - value);
			if (r < min) {
				min = r;
				nearestIndex = i;
			}
		}
		return gridXList.get(nearestIndex);
	}

	/**
	 * Поиск ближайшего значения координаты Y
	 *
	 * @param value значение Y, к которому нужно найти ближайшее в массиве
	 * @return значение ближайшей координаты в массиве
	 */
	public float getNearGridY(float value) {
		if (gridYList.size() == 0) {
			return 0f;
		}
		float min = Math.abs(gridYList.get(0) - value);
		int nearestIndex = 0;

		for (int i = 1; i < gridYList.size(); ++i) {
			float r = Math.abs(gridYList.get(i) - value);
			if (r < min) {
				min = r;
				nearestIndex = i;
			}
		}
		return gridYList.get(nearestIndex);
	}

	/**
	 * Очистка сетки
	 */
	public void clear() {
		gridXList.clear();
		gridYList.clear();
	}
}
