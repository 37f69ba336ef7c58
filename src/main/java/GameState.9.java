import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;

// Game canvas. Runs the AI scripts and advances AI research.
public final class GameState extends FullCanvas implements GameListener, Runnable {
	private static boolean isActive;
	private static boolean paused;
	private static boolean gameOver;
	private static boolean soundOn;
	private static int currentScreen;
	private static int currentCivIndex;
	private static int currentRegion;
	private static int[] tileIndexes;
	private static byte[] saveData;
	private static int[][] grid;
	private static byte[] mapData;
	private static byte[] levelData;
	private static int turnCounter;
	private static short[] cityBuildings;
	private static int[] scoreTable;
	private static int clipX;
	private static int bgScroll;
	private static int cameraX;
	public static short[] spriteFrames;
	public static short[] spriteOffsets;
	private static int[] menuItems;
	public static byte[] animData;
	public static Tile[][] tileGrid;
	private static short[][] commandLists;
	private static UnitQueue unitList;
	public static UnitQueue playerList;
	public static UnitQueue cityList;
	public static int[] clipRect;
	public static int originX;
	public static int mapWidth2;
	public static int mapHeight;
	private static int activeNation;
	private static int currentCivId;
	public static int difficultyTier;
	private static byte[] flagBytes;
	private static int[] actorSteps;
	private static byte[][] dialogText;
	private static short[] researchBaseCosts;
	private static byte[][] dataB;
	private static long[] cooldowns;
	private static StringBuffer logBuffer;
	private static short[] cityFlags;
	private static byte[] cityStyles;
	public static byte[][] resourceGrid;
	private static byte[] argBuffer;
	private static GameEntity draggedUnit;
	public static GameEntity selectedUnit2;
	private static int researchState;
	private static int researchRemaining;
	private static int researchTarget;
	private static byte[][] buildingTypes;
	private static boolean attackTactics;
	private static int aiMode2;
	private static int rewardId;
	private static UnitQueue actorGroup;
	private static String currentTitle;
	private static boolean[][] bankFlags;
	private static int lastRevealed;
	public static short[][] cellAnim;
	private static Terrain cityFont;
	private static Hashtable keyCodeMap;
	private static Random random;

	// Runs the script entry with the given id; the command's result picks the next entry to run.
	static final void runScript(byte[] script, int entryId) {
		// -1 is the end-of-chain id, so a next field holding -1 stops the script here.
		if(entryId == -1) {
			return;
		} else {
			try {
				ByteArrayInputStream byteStream = new ByteArrayInputStream(script);
				DataInputStream input = new DataInputStream(byteStream);
				byte entryLength = input.readByte();

				// Each record is [length][id][command short][arg count][args][next if true][next
				// if false], and length counts the whole record. With one arg the length is 8, so
				// 6 bytes are skipped after the id. An id that is not present runs the reader off
				// the end, and readByte then throws EOFException, which is caught below.
				for(byte id = input.readByte(); id != entryId; id = input.readByte()) {
					input.skipBytes(entryLength - 2);
					entryLength = input.readByte();
				}

				short command = input.readShort();
				byte argCount = input.readByte();

				// argBuffer must be at least argCount long; if it is shorter, the overflow throws
				// and is caught below like a read error.
				for(int i = 0; i < argCount; ++i) {
					argBuffer[i] = input.readByte();
				}

				byte nextIfTrue = input.readByte();
				byte nextIfFalse = input.readByte();
				boolean result;
				switch(command) {
				case 0:
					// Bit 1 of cityFlags is the flag set by captureCity; the result is true while
					// it is set.
					result = !isCityNotCaptured(activeNation);
					(new StringBuffer()).append("IsWarWithPlayer? ").append(result);
					break;
				case 1:
					result = hasSpareCitizens();
					break;
				case 2:
					if(attackTactics) {
						// Bit 2 is set only while attackTactics is on, but the command always
						// succeeds.
						cityFlags[activeNation] |= 2;
					}

					result = true;
					break;
				case 3:
					// -3 clears bit 2 and keeps every other bit.
					cityFlags[activeNation] &= -3;
					result = true;
					break;
				case 4:
					result = (cityFlags[activeNation] & 2) != 0;
					(new StringBuffer()).append("IsAttackTactics? ").append(result);
					break;
				case 5:
					// Byte 0 of a script is its first record's length and byte 1 is that record's
					// id, so this runs the nested script from its start. The current chain then
					// goes on along its true branch.
					runScript(resourceGrid[10], resourceGrid[10][1]);
					result = true;
					break;
				case 6:
					result = isPlayerMet(activeNation);
					break;
				case 7:
					{
						int nation = activeNation;
						showMessage(21, nation, randomRange(0, 3) + 1524, 100);
						cityFlags[nation] |= 8;
						result = true;
						break;
					}
				case 8:
					runScript(resourceGrid[9], resourceGrid[9][1]);
					result = true;
					break;
				case 9:
					{
						int nation = activeNation;
						cityFlags[nation] |= 512;
						sendPacket(nation, true, false, 100);
						result = true;
						break;
					}
				case 10:
					result = draggedUnit.garrison != null;
					(new StringBuffer()).append("Is garrison in city ? ").append(result);
					break;
				case 11:
					runScript(resourceGrid[4], resourceGrid[4][1]);
					result = true;
					break;
				case 12:
					runScript(resourceGrid[5], resourceGrid[5][1]);
					result = true;
					break;
				case 13:
					result = hasSpareCitizens();
					break;
				case 14:
					// When bankFlags[1][0] is set, this case falls into the default and yields
					// false.
					if(!bankFlags[1][0]) {
						result = hasSpareCitizens();
						break;
					}
				case 19:
				default:
					result = false;
					break;
				case 15:
					result = hasSpareCitizens();
					break;
				case 16:
					draggedUnit.spawnCargo(1, 0);
					result = true;
					break;
				case 17:
					{
						GameEntity city = draggedUnit;
						if(city.hasTypeFlag(1)) {
							city.spawnCargo(1, 1);
						}

						result = true;
						break;
					}
				case 18:
					{
						GameEntity city = draggedUnit;
						int civ = currentCivId;
						// Styles 0 and 2 try group 6 in list order before the weighted ranking;
						// other styles try the ranking first. Either way, the other method is the
						// fallback.
						boolean built = cityStyles[civ] == 0 || cityStyles[civ] == 2;
						if(built) {
							if(!tryBuildFirstAvailable(city)) {
								built = tryBuildByPriority(city);
							} else {
								built = true;
							}
						} else if(!tryBuildByPriority(city)) {
							built = tryBuildFirstAvailable(city);
						} else {
							built = true;
						}

						result = built;
						break;
					}
				case 20:
					result = true;
					(new StringBuffer()).append("Is need production melee unit? ").append(result);
					break;
				case 21:
					result = hasSpareCitizens();
					break;
				case 22:
					result = hasSpareCitizens();
					break;
				case 23:
					result = hasSpareCitizens();
					break;
				case 24:
					result = false;
					break;
				case 25:
					result = startMeleeProduction(draggedUnit);
					break;
				case 26:
					{
						GameEntity city = draggedUnit;
						GameEntity unitType;
						if((unitType = findAdjacentUnit(city, 2)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Ranged Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Ranged Units!");
							result = false;
						}
						break;
					}
				case 27:
					{
						GameEntity city = draggedUnit;
						GameEntity unitType;
						if((unitType = findAdjacentUnit(city, 4)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Siege Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Siege Units!");
							result = false;
						}
						break;
					}
				case 28:
					{
						GameEntity city = draggedUnit;
						GameEntity unitType;
						if((unitType = findAdjacentUnit(city, 3)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Fast Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Fast Units!");
							result = false;
						}
						break;
					}
				case 29:
					{
						GameEntity city = draggedUnit;
						GameEntity unitType;
						if((unitType = findAdjacentUnit(city, 5)) != null) {
							city.loadCargo(unitType);
							(new StringBuffer()).append("City ").append(city).append(" start production Air Force Unit: ").append(unitType);
							result = true;
						} else {
							(new StringBuffer()).append("City ").append(city).append(" Can't start production Air Force Units!");
							result = false;
						}
						break;
					}
				case 30:
					startRandomMilitary(draggedUnit);
					result = true;
					break;
				case 31:
					runScript(resourceGrid[5], resourceGrid[5][1]);
					result = true;
					break;
				case 32:
					assignGarrisons();
					result = true;
					break;
				case 33:
					result = workerSearch(selectedUnit2, true, true);
					break;
				case 34:
					result = workerSearch(selectedUnit2, true, false);
					break;
				case 35:
					result = workerSearch(selectedUnit2, false, false);
					break;
				case 37:
					{
						GameEntity unit = selectedUnit2;
						Tile tile = getCell(unit.col, unit.row);
						result = tile.settleable && isTileSafe(unit, tile);
						break;
					}
				case 38:
					result = canStandOn(selectedUnit2);
					break;
				case 39:
					settleNearbyTile(selectedUnit2);
					result = true;
					break;
				case 40:
					selectedUnit2.spawnUnit();
					result = true;
					break;
				case 41:
					result = isEnemyNear(selectedUnit2);
					break;
				case 66:
					{
						GameEntity unit = selectedUnit2;
						boolean firstArgZero = argBuffer[0] == 0;
						boolean firstArgSet = !firstArgZero;
						(new StringBuffer()).append("Unit ").append(unit).append(" search free city");
						GameEntity target;
						// Routing here is only a side effect. The result comes from the join
						// attempt in case 42, on whatever tile the unit is on now.
						if((target = findNearestUnit(unit, activeNation, true, firstArgZero, firstArgSet)) != null && findPath(unit.route, unit.col, unit.row, target.col, target.row)) {
							(new StringBuffer()).append("unit go to ").append(target);
							unit.resumeRoute();
						}
					}
					// falls through to case 42
				case 42:
					{
						GameEntity unit = selectedUnit2;
						GameEntity other;
						if((other = findOwnUnit(unit.col, unit.row)) != null && other.garrison == null) {
							unit.joinWith(other, false);
							result = true;
						} else {
							result = false;
						}
						break;
					}
				case 43:
					(new StringBuffer()).append("Unit ").append(selectedUnit2).append(" skip turn");
					selectedUnit2.setState(4);
					result = true;
					break;
				case 44:
					result = selectedUnit2.getAttribute(0) == 0;
					break;
				case 45:
					moveToRandomTile(selectedUnit2);
					result = true;
					break;
				case 46:
					selectedUnit2.setState(5);
					result = true;
					break;
				case 47:
					chooseTarget(selectedUnit2);
					result = true;
					break;
				case 48:
					{
						GameEntity unit = selectedUnit2;
						GameEntity target;
						if((target = findNearestUnit(unit, 0, true, false, false)) != null && findPath(unit.route, unit.col, unit.row, target.col, target.row)) {
							(new StringBuffer()).append("unit go to ").append(target);
							unit.resumeRoute();
							result = true;
						} else {
							result = false;
						}
						break;
					}
				case 49:
					{
						GameEntity unit = selectedUnit2;
						Tile tile = getCell(unit.col, unit.row);
						// Units with code 4 skip the random check. Every unit must still have
						// moves left and stand on a tile whose owner is hostile by areHostile.
						result = (unit.getCode() == 4 || randomRange(0, 3) == 0) && unit.moves > 0 && tile.isPillageable() && areHostile(unit.getCode(), tile.getOwner());
						(new StringBuffer()).append("Can pillage tile? ").append(result);
						if(result) {
							unit.endMoving();
						}
						break;
					}
				case 50:
					result = (cityFlags[activeNation] & 4) != 0;
					break;
				case 51:
					cityFlags[activeNation] |= 4;
					result = true;
					break;
				case 52:
					result = (cityFlags[activeNation] & 8) != 0;
					(new StringBuffer()).append("IsWarMoneyDemanded 1 ? ").append(result);
					break;
				case 53:
					result = (cityFlags[activeNation] & 16) != 0;
					(new StringBuffer()).append("IsWarMoneyDemanded 2 ? ").append(result);
					break;
				case 55:
					result = true;
					break;
				case 56:
					result = (cityFlags[activeNation] & 64) != 0;
					(new StringBuffer()).append("IsPlayerRejectedTwice ? ").append(result);
					break;
				case 57:
					result = (cityFlags[activeNation] & 256) != 0;
					break;
				case 58:
					cityFlags[activeNation] |= 256;
					result = true;
					break;
				case 59:
					result = (cityFlags[activeNation] & 512) != 0;
					(new StringBuffer()).append("Is peace offered?").append(result);
					break;
				case 60:
					result = true;
					break;
				case 61:
					{
						GameEntity unit = selectedUnit2;
						unit.busy = false;
						unit.pathIndex = -1;
						result = true;
						break;
					}
				case 62:
					result = true;
					(new StringBuffer()).append("IsUnHasGuard? ").append(result);
					break;
				case 63:
					{
						GameEntity freeUnit;
						if((freeUnit = findFreeUnit(selectedUnit2)) == null) {
							result = true;
						} else {
							// True when attribute 8 is under half of attribute 9. With attribute 9
							// at 11, 11 >> 1 = 5, so 4 passes and 5 does not. Having no free unit
							// counts as true.
							result = freeUnit.getAttribute(8) < freeUnit.getAttribute(9) >> 1;
						}
						break;
					}
				case 64:
					result = assignGuard(selectedUnit2);
					break;
				case 65:
					result = sendToCity(selectedUnit2);
					break;
				case 67:
					(new StringBuffer()).append(selectedUnit2).append(" run away");
					result = true;
				}

				if(result) {
					// Each step recurses, so stack depth grows with the number of steps taken in
					// one chain. Ids must not form a cycle through commands that always give the
					// same result.
					runScript(script, nextIfTrue);
				} else {
					runScript(script, nextIfFalse);
				}
			} catch (Exception ex) {
				// Any failure ends the chain after printing the trace, and no branch is taken.
				ex.printStackTrace();
			}
		}
	}

	private static void updateResearch() {
		// State 0 picks a target, 1 advances it, and 2 means everything is researched, so nothing
		// happens.
		switch(researchState) {
		case 0:
			// Takes the lowest-numbered tech flagged 1 in dataB[1]; tech 20 also needs
			// isResearched(20, true).
			for(int tech = 0; tech < 43; ++tech) {
				boolean researchOk = dataB[1][tech] == 1;
				if(researchOk && (tech != 20 || isResearched(tech, true))) {
					researchTarget = tech;
					// The base cost is scaled by a percentage: base 200 with
					// cityBuildings[turnCounter] at 150 gives 300. Integer division drops the
					// remainder, and turnCounter must index inside cityBuildings.
					researchRemaining = researchBaseCosts[tech] * cityBuildings[turnCounter] / 100;
					researchState = 1;
					(new StringBuffer()).append("Start research ");
					String name = researchName(tech);
					(new StringBuffer()).append(name);
					(new StringBuffer()).append(" < cost = ");
					int cost = researchRemaining;
					(new StringBuffer()).append(cost);
					(new StringBuffer()).append(">");
					// Progress starts in the same call that picks the target.
					continueResearch();
					return;
				}
			}

			return;
		case 1:
			continueResearch();
			return;
		default:
			break;
		}
	}

	private static void continueResearch() {
		if(researchTarget != -1) {
			int index = 0;
			int total = 0;
			int count = 0;
			byte nation;

			// Average the research contribution of the listed nations, skipping 0 and 4; -1 ends the list
			do {
				nation = flagBytes[index];
				++index;
				if(nation != 0 && nation != 4 && nation != -1) {
					total += sumUnitStat(nation, 23);
					++count;
				}
			} while(nation != -1 && index < flagBytes.length);

			int perTurn;
			if(count > 0) {
				// Three counted nations with totals adding to 30 give 10 per turn. With none
				// counted, nothing is gained and the remaining cost stays.
				perTurn = total / count;
			} else {
				perTurn = 0;
			}

			researchRemaining -= perTurn;
			String turns;
			// The turn count is only text; the zero check avoids dividing by zero.
			if(perTurn != 0) {
				turns = String.valueOf(ceilDiv(researchRemaining, perTurn));
			} else {
				turns = "INFINITY";
			}

			(new StringBuffer()).append("Research ");
			String name = researchName(researchTarget);
			(new StringBuffer()).append(name);
			(new StringBuffer()).append(" in ").append(turns);
			(new StringBuffer()).append(" turn(s)");
			// Any overshoot is dropped, and the next target starts from its own full cost.
			if(researchRemaining <= 0) {
				setResearched(researchTarget, false, true);
				if(!allResearched(false)) {
					researchTarget = -1;
					researchState = 0;
				} else {
					researchTarget = -1;
					researchState = 2;
				}
			}
		}
	}

	private static String researchName(int tech) {
		// Tech names start at string 1398, so tech 0 reads string 1398.
		return getString(tech + 1398);
	}

	private static boolean hasSpareCitizens() {
		if(randomRange(0, 2) > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static boolean startMeleeProduction(GameEntity city) {
		GameEntity unitType;
		if((unitType = findAdjacentUnit(city, 1)) != null) {
			city.loadCargo(unitType);
			(new StringBuffer()).append("City ").append(city).append(" start production Melee Unit: ").append(unitType);
			return true;
		} else {
			(new StringBuffer()).append("City ").append(city).append(" Can't start production Melee Units!");
			return false;
		}
	}

	private static void startRandomMilitary(GameEntity city) {
		GameEntity unitType;
		while((unitType = findAdjacentUnit(city, randomRange(1, 7))) == null) {
			;
		}

		city.loadCargo(unitType);
		(new StringBuffer()).append("Start Production Random Military Unit: ");
		String name = unitType.toString();
		(new StringBuffer()).append(name);
	}

	private static boolean tryBuildFirstAvailable(GameEntity city) {
		for(int i = 0; i < buildingTypes[6].length; ++i) {
			byte building;
			if(city.isItemAvailable(building = buildingTypes[6][i])) {
				// Both builders order a building with kind 3; building names start at string 1040.
				city.spawnCargo(3, building);
				(new StringBuffer()).append("City ");
				String text = city.toString();
				(new StringBuffer()).append(text).append(" start build ");
				text = getString(building + 1040);
				(new StringBuffer()).append(text);
				return true;
			}
		}

		return false;
	}

	private static boolean tryBuildByPriority(GameEntity city) {
		byte[][] ordered = new byte[buildingTypes.length][];
		int civ = currentCivId;
		// Styles 0 and 1 rank groups 1, 2, 0 first; other styles rank 2, 0, 1. Groups 3, 4 and 5
		// follow in that order.
		boolean firstStyle = cityStyles[civ] == 0 || cityStyles[civ] == 1;
		int secondWeight;
		int thirdWeight;
		int firstWeight;
		if(firstStyle) {
			secondWeight = 5;
			thirdWeight = 4;
			firstWeight = 3;
		} else {
			secondWeight = 3;
			thirdWeight = 5;
			firstWeight = 4;
		}

		byte[] weights;
		byte[] initial;
		// weights and initial are the same array, and the ranking loop overwrites entries with -1
		// as groups are taken.
		initial = weights = new byte[7];
		weights[0] = (byte)firstWeight;
		initial[1] = (byte)secondWeight;
		initial[2] = (byte)thirdWeight;
		initial[3] = 2;
		initial[4] = 1;
		initial[5] = 1;
		initial[6] = -1;

		// Order the building groups by descending weight
		int i;
		for(i = 0; i < ordered.length; ++i) {
			byte best = weights[0];
			int bestIndex = 0;

			for(int k = 1; k < weights.length; ++k) {
				// Only a strictly larger weight wins, so ties go to the lower group index; groups
				// 4 and 5 both weigh 1.
				if(weights[k] > best) {
					best = weights[k];
					bestIndex = k;
				}
			}

			weights[bestIndex] = -1;
			ordered[i] = buildingTypes[bestIndex];
		}

		for(i = 0; i < ordered.length; ++i) {
			for(int k = 0; k < ordered[i].length; ++k) {
				if(city.isItemAvailable(ordered[i][k])) {
					city.spawnCargo(3, ordered[i][k]);
					(new StringBuffer()).append("City ");
					String text = city.toString();
					(new StringBuffer()).append(text).append(" start build ");
					text = getString(1040 + ordered[i][k]);
					(new StringBuffer()).append(text);
					return true;
				}
			}
		}

		(new StringBuffer()).append("City ");
		String name = city.toString();
		(new StringBuffer()).append(name).append(" can't start build building");
		return false;
	}

	private static void captureCity(int nation) {
		if(!isPlayerMet(nation)) {
			// The nation is marked met only once; later captures skip this.
			markPlayerMet(nation);
		}

		cityFlags[nation] |= 1;
		++aiMode2;
		addSignedId(25, false);
	}

	private static void releaseCity(int nation) {
		// -2 clears only bit 1.
		cityFlags[nation] &= -2;
		lastRevealed = nation;
		++rewardId;
	}

	private static boolean isCityNotCaptured(int nation) {
		if((cityFlags[nation] & 1) == 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean areHostile(int first, int second) {
		// Equal ids are never hostile, and id 4 is hostile to every other id. Two ids that are
		// neither 0 nor 4 are never hostile. Against 0, hostility follows the other side's bit 1:
		// areHostile(0, 3) is true only while cityFlags[3] has bit 1 set.
		if(first == second) {
			return false;
		} else if(first != 4 && second != 4) {
			if(first != 0 && second != 0) {
				return false;
			} else {
				first = first == 0?second:first;
				if(!isCityNotCaptured(first)) {
					return true;
				} else {
					return false;
				}
			}
		} else {
			return true;
		}
	}

	private static void assignGarrisons() {
		for(int i = 0; i < unitList.size; ++i) {
			GameEntity city;
			// Only this nation's cities with status 0 and no garrison are handled.
			if((city = (GameEntity)unitList.items[i]).getAttribute(0) == activeNation && city.status == 0 && city.garrison == null) {
				String cityName = city.toString();
				(new StringBuffer()).append("City ").append(cityName).append(" without garrison");
				GameEntity unit;
				// A type 1 unit is preferred and type 2 is the fallback, with no distance limit.
				if((unit = findClosestUnit(city, activeNation, 1, 2147483647)) == null) {
					unit = findClosestUnit(city, activeNation, 2, 2147483647);
				}

				if(unit != null) {
					// A unit already on the city tile joins at once; any other unit is routed only
					// when a path exists.
					if(unit.row == city.row && unit.col == city.col) {
						(new StringBuffer()).append(unit).append(" now is garrison in ");
						String name = city.toString();
						(new StringBuffer()).append(name);
						unit.joinWith(city, false);
					} else if(findPath(unit.route, unit.col, unit.row, city.col, city.row)) {
						(new StringBuffer()).append("Send unit ").append(unit).append(" to garrison in city ");
						String name = city.toString();
						(new StringBuffer()).append(name);
						unit.resumeRoute();
					}
				} else if(city.cargo == null || !city.cargo.isReady()) {
					updateAvailability(city, true);
					startMeleeProduction(city);
				}
			}
		}
	}

	private static void settleNearbyTile(GameEntity settler) {
		// actorGroup is shared scratch space; clearing it drops candidates left by an earlier
		// call.
		actorGroup.clear();

		for(int i = 0; i < mapHeight; ++i) {
			for(int j = 0; j < mapWidth2; ++j) {
				Tile tile;
				if((tile = getCell(i, j)).settleable) {
					actorGroup.add(tile);
				}
			}
		}

		boolean sorted = false;

		// Bubble sort the candidate tiles by distance to the settler
		while(!sorted) {
			sorted = true;

			// The size - 1 bound keeps items[i + 1] inside the list; the nearest tiles end up
			// first.
			for(int i = 0; i < actorGroup.size - 1; ++i) {
				Tile current = (Tile)actorGroup.items[i];
				Tile next = (Tile)actorGroup.items[i + 1];
				if(distanceToCell(settler, current) > distanceToCell(settler, next)) {
					actorGroup.set(next, i);
					actorGroup.set(current, i + 1);
					sorted = false;
				}
			}
		}

		// The first tile that has a path and accepts the route wins; with no candidates the
		// settler does not move.
		for(int i = 0; i < actorGroup.size; ++i) {
			Tile tile;
			if((tile = (Tile)actorGroup.items[i]) != null && findPath(settler.route, settler.col, settler.row, tile.col, tile.row, activeNation, false) && settler.resumeRoute()) {
				(new StringBuffer()).append("Settler ").append(settler).append(" go to tile ").append(tile.col);
				(new StringBuffer()).append(";").append(tile.row);
				return;
			}
		}

		(new StringBuffer()).append("Settler ").append(settler).append(" can't find good tile!");
	}

	private static GameEntity findFreeUnit(GameEntity unit) {
		Tile tile;
		GameEntity other = (tile = getCell(unit.col, unit.row)).firstUnit();

		do {
			// Returns the first ready unit with the same owner on the unit's tile, or null.
			if(other != null && sameOwner(unit, other) && other.isReady()) {
				return other;
			}
		} while((other = tile.nextUnit()) != null);

		return null;
	}
}
