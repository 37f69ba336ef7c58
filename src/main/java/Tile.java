/**
 * A map cell, and a cell template: GameState reads the templates from the level data and puts a
 * copy() of one on every cell of GameState.tiles[col][row]. Fields are read and written directly.
 */
public final class Tile
{
	/** Cell position: tiles[col][row]. */
	int col;
	int row;

	// Template record (level data), copied onto every cell made from the template
	int id;
	/** Id of the template an improvement is built on and the cell goes back to when pillaged, -1 = none. */
	int nextId;
	/** Moves a unit spends to enter; 0 or less cannot be entered (-1 = blocked). */
	int moveCost;
	int category;
	int kind;
	boolean passable;
	boolean settleable;
	/** "/6" sprite slots drawn for the cell (-1 = none) and their frames. */
	int spriteId;
	int overlayId;
	int decorationId;
	int baseFrame;
	int overlayFrame;
	int defense;
	int food;
	int production;
	int trade;
	int cost;
	/** Output added once improvementTech is researched. */
	int bonusFood;
	int bonusProduction;
	int bonusTrade;
	/** Techs the template needs, -1 = none. */
	int improvementTech = -1;
	int researchId = -1;
	int requiredTech = -1;
	/** Turns a worker needs to build the template. */
	int buildTime;
	int upgradeTime;
	int level;
	int soundId;
	int animFrames;
	int animSpeed;
	int layer;
	int variant;
	int nameId;
	/** Building (resource) on the cell, -1 = none, and its level. */
	int buildingId = -1;
	int buildingLevel;
	int index;
	int value;
	/** Improvement (resource kind) on the cell, -1 = none; penalty is its cost. */
	int improvement = -1;
	int penalty;
	int typeIndex = -1;
	int amount;
	int status;

	// State of one cell
	/** The city whose territory holds the cell, or null. */
	GameEntity city;
	/** Units and cities standing on the cell. */
	UnitQueue units = new UnitQueue();
	/** Turns of work left on a copy that a worker builds. */
	int workLeft;
	boolean explored;
	boolean visited;
	int reachCount;
	int visibility;
	int blockState;
	/** Marked for redrawing (move range, new city). */
	boolean highlighted;
	/** Path search: back link and cost. */
	Tile previous;
	int pathCost;
	private int cursor;

	/** A map cell made from this template; it has no units yet and its build time still to do. */
	Tile copy()
	{
		Tile t = new Tile();
		// Only the template record is copied; cell state (units, city, sight, path) starts fresh.
		t.id = id; t.nextId = nextId;
		t.moveCost = moveCost; t.category = category; t.kind = kind; t.passable = passable; t.settleable = settleable;
		t.spriteId = spriteId; t.overlayId = overlayId; t.decorationId = decorationId;
		t.baseFrame = baseFrame; t.overlayFrame = overlayFrame;
		t.defense = defense; t.food = food; t.production = production; t.trade = trade; t.cost = cost;
		t.bonusFood = bonusFood; t.bonusProduction = bonusProduction; t.bonusTrade = bonusTrade;
		t.improvementTech = improvementTech; t.researchId = researchId; t.requiredTech = requiredTech;
		t.buildTime = buildTime; t.upgradeTime = upgradeTime; t.level = level; t.soundId = soundId;
		t.animFrames = animFrames; t.animSpeed = animSpeed; t.layer = layer; t.variant = variant;
		t.nameId = nameId; t.buildingId = buildingId; t.buildingLevel = buildingLevel;
		t.index = index; t.value = value; t.improvement = improvement; t.penalty = penalty;
		t.typeIndex = typeIndex; t.amount = amount; t.status = status;
		// A new cell still has its whole build time to work off.
		t.workLeft = buildTime;
		return t;
	}

	void addUnit(GameEntity unit)
	{
		units.add(unit);
	}

	void removeUnit(GameEntity unit)
	{
		units.remove(unit);
	}

	/**
	 * Starts a walk over the units, from the top of the stack down, so that the unit just returned
	 * may be removed during the walk. Null when the cell is empty.
	 */
	GameEntity firstUnit()
	{
		// The walk goes from the top down. Removing the unit just returned shifts only entries
		// already passed.
		cursor = units.size;
		return nextUnit();
	}

	/** The next unit of the walk, null at the end. */
	GameEntity nextUnit()
	{
		// cursor < size also stops the walk when more units were removed than the one returned.
		return --cursor >= 0 && cursor < units.size ? (GameEntity) units.items[cursor] : null;
	}

	/** Puts the units of the cell into queue (cleared first) and returns their number. */
	int collectUnits(UnitQueue queue)
	{
		UnitQueue.copyQueue(units, queue);
		return queue.size;
	}

	/** Unit i of the stack (0 = first placed), or null. */
	GameEntity getUnit(int i)
	{
		return i >= 0 && i < units.size ? (GameEntity) units.items[i] : null;
	}

	GameEntity getUnit()
	{
		return getUnit(0);
	}

	/** The city standing on the cell (the unit that others join as garrison), or null. */
	GameEntity unitAt()
	{
		// The first city in placing order wins.
		for (int i = 0; i < units.size; i++)
		{
			if (((GameEntity) units.items[i]).isCity())
				return (GameEntity) units.items[i];
		}
		return null;
	}

	GameEntity cityOnCell()
	{
		return unitAt();
	}

	/** Owner nation of the cell (that of the city whose territory holds it), or -1. */
	int getOwner()
	{
		// Attribute 0 of the city is read as the owner.
		return city == null ? -1 : city.getAttribute(0);
	}

	boolean isEmpty()
	{
		return units.size == 0;
	}

	/** True when a city stands on the cell (units heal faster there; an attack on it targets the city). */
	boolean hasCity()
	{
		return unitAt() != null;
	}

	/** True when something stands on the cell: it blocks paths (but their goal) and refuge moves. */
	boolean isOccupied()
	{
		return units.size > 0;
	}

	boolean isImpassable()
	{
		// Either flag alone blocks the cell.
		return !passable || moveCost <= 0;
	}

	boolean hasBuilding()
	{
		return buildingId != -1;
	}

	/** True when the cell already carries an improvement. */
	boolean hasImprovement()
	{
		return improvement != -1;
	}

	/** True once the player has seen the cell (level data or a unit's sight). */
	boolean isVisited()
	{
		// reachCount > 0 keeps a cell seen while some unit's sight covers it.
		return explored || visited || reachCount > 0;
	}

	boolean isVisible()
	{
		return isVisited();
	}

	/** True when the cell was built over a template it can be put back to (nextId). */
	boolean hasBaseTemplate()
	{
		return nextId != -1;
	}

	boolean isPillageable()
	{
		return hasBaseTemplate();
	}

	boolean isClaimed()
	{
		return hasBaseTemplate();
	}
}
