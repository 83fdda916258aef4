/*
 * Simulates one car per frame and draws it: update() runs updateDrive (player keys or
 * chooseSteerMode, boost, thrust, drag, drift and the move of posX/posY), then updateTrackPosition
 * (advancing along the track points in world.trackX/trackY and interpolating heading and ground
 * height), updateLateral (clamping between the track borders) and updateVertical (gravity and
 * landing). Positions, speeds, widths and heights are fixed point scaled by 1024, and products
 * with RaceScreen.sin/cos are shifted right by 10. Every car shares the static world and reads the
 * track arrays, playerCar and race state from it, so world must be set and placeOnTrack and reset
 * called before update. updateScreenPos then projects the car, registers it with insertCar and,
 * for the player, emits effects that paint and the world draw; collideWith exchanges impulses
 * between two cars.
 */
import javax.microedition.lcdui.Graphics;

/**
* This class implements a controllable car object which can be controlled by a
* human player or by internal AI.
*/
public final class RacingCar
{
	/**
	 * Shared by all cars; constructor aside, every method reads it, so it must be assigned before
	 * reset, placeOnTrack or update.
	 */
	public static RaceScreen world;
	// sprite-fields:
	public int mass = 0;
	public boolean active = true;
	/**
	 * height is in 1024-scaled units like groundHeight; heading is in degrees and is kept within
	 * 180 of nextHeading so interpolation takes the short way round.
	 */
	public int posX, posY, height, heading;

	/**
	 * lateralOffset is the signed distance from the track centre line, positive to the right, in
	 * 1024-scaled units; updateLateral recomputes it each update and chooseSteerMode reads it.
	 */
	public int carWidth, lateralOffset, distToNext;

	/**
	 * scale is the projection depth updateScreenPos divides by; screenX/screenY are the projected
	 * bottom-centre of the sprite.
	 */
	public int trackIndex, scale, screenX, screenY;

	public Sprite sprite;

	public int[] segmentData;
	/**
	 * accelFactor divides speed squared in the drag term, so raising it lowers drag; boost
	 * multiplies it by 4 and reset undoes that.
	 */
	public int accelFactor, acceleration, maxSpeed, brakeForce, coastAccel;
	public int idleOffset, driftLimit, steerLimit;

	/**
	 * speed is 1024-scaled; 5 * 1024 is the threshold below which drifts end and cannot begin.
	 */
	public int speed, verticalSpeed;

	/**
	 * targetSteer is the angle the car points at relative to its heading and picks the sprite
	 * frame; steerAngle is the angle it actually moves at, which chases targetSteer while
	 * drifting.
	 */
	public int steerAngle, targetSteer;
	/**
	 * Ranges from -2 to 2 and indexes steerTable after adding 2.
	 */
	public int steerIndex;
	/**
	 * Speed loss subtracted in updateDrive. updateLateral zeroes it and adds wall contact after
	 * the drive step, so a wall hit slows the car on the following update, together with any
	 * braking added then.
	 */
	public int wallImpact;

	public boolean drifting;
	public int steerVelocity;

	/**
	 * Bit 1 marks a light hit and bit 2 a hard hit or crash; update clears it.
	 */
	public int hitFlags;
	public boolean airborne;
	public int lapCount = 0;
	public int position;

	public int[] lapTimes;
	public int lapTime, frameCount;
	public int nextIndex, prevHeading, nextHeading, groundHeight, prevGroundHeight, roadWidth, prevSlope, slope, prevHeight;
	/**
	 * Bits used here: 1 and 2 left and right wall contact, 0x40 car impact, 0x80 crash, 0x800
	 * started from standstill, 0x1000 braking while moving, 0x2000 fast enough for tyre smoke.
	 */
	public int eventFlags;
	public boolean running, ready;
	/**
	 * targetSteer per steerIndex from -2 to 2; the middle entry is straight ahead.
	 */
	public static byte[] steerTable = { -15, -5, 0, 5, 15 };
	public int gearRatio, topSpeed;
	public boolean boosting = false;
	/**
	 * Counts updates since boost began; paint also uses it to flash the boost sprite.
	 */
	private int boostTimer = 0;
	/**
	 * Memory of the previous chooseSteerMode call, used to detect steering kept over two calls and
	 * the sideways drift since then.
	 */
	public int lastSteerState, prevLateral;
	/**
	 * Set by applyImpulse and turned into a screen-space crash mark by emitEffects.
	 */
	public int impactX, impactY;
	/**
	 * Frame bytes of the current sprite frame; emitEffects reads indices 0 to 5 as wheel offsets
	 * in sprite pixels.
	 */
	public byte[] animFrames = new byte[9];
	public static final byte[] blinkPattern = { 2, -1 };
	/**
	 * Index into blinkPattern, or -1 when no landing bounce is playing; blinkOffset is the
	 * vertical pixel shift paint adds.
	 */
	public byte blinkIndex = -1;
	public int flickerState = -1;
	public int blinkOffset;

	/**
	 * Byte 8 of each sprite frame's data, the targetSteer value that frame stands for; frames are
	 * expected ordered from left-most to right-most so the middle one is straight.
	 */
	public byte profile[];

	/**
	*	Creates a car whose sprite is cloned from the given template.
	*	@param template sprite the car's look is cloned from
	*	@param style index into the car configuration tables
	*/
	public RacingCar(Sprite template, int style) {
		sprite = new Sprite(template);

		mass = 1;

		topSpeed = Config.topSpeeds[style];

		gearRatio = Config.gearRatios[style];
		int driftWidth = Config.carHandling[0];
		int stiffness = Config.carHandling[2];

		int brakeStrength = Config.carHandling[1];
		segmentData = Config.segmentTables[style];
		// Example: topSpeed 200 gives maxSpeed 12288 (12 * 1024), and gearRatio 100 then gives
		// acceleration 614.
		maxSpeed = topSpeed * 12288 / 200;
		acceleration = gearRatio * maxSpeed / topSpeed / 10;

		// Chosen so the drag term in updateDrive, speed squared over accelFactor shifted by 10,
		// equals acceleration at maxSpeed: with the numbers above accelFactor is 240 and 12288 *
		// 12288 / 240 >> 10 is 614, so straight-line speed levels off near maxSpeed.
		accelFactor = (maxSpeed * maxSpeed / acceleration) >> 10;

		brakeForce = 512 * brakeStrength / 10;
		// idleOffset is the least steering stiffness, reached at maxSpeed. Example: handling width
		// 10 gives driftLimit 12 and steerLimit 60.
		idleOffset = stiffness * 10 / 10 + 10;

		driftLimit = driftWidth * 8 / 10 + 4;
		steerLimit = 15 * driftWidth / 10 + 45;
		if (template != null) {
			// Turns the sprite's pixel width back into world units by inverting the projection
			// updateScreenPos uses for the player (screen = world * 85 / (36 << 10)), then halves
			// it.
			carWidth = (36 * template.width()) << 10;
			carWidth /= 85;
			carWidth /= 2;
		}

		profile = new byte[template.frameCount()];
		for (int i = 0; i < profile.length; i++) {
			byte frameData[];
			if ((frameData = template.getFrameBytes(i)) != null) {
				profile[i] = frameData[8];
			}
		}

		// Middle frame, the straight-ahead pose.
		sprite.setFrame((profile.length >> 1));

	}

	/**
	 * Restores per-race state for a new start; lapTimes is reallocated only when the world has
	 * laps set, so it stays as before when totalLaps is 0.
	 */
	public final void reset() {
		active = true;
		if (sprite == null) {
			return;
		}
		sprite.setFlip(0, 1);

		if (world.totalLaps > 0) {
			lapTimes = new int[world.totalLaps];
		}
		hitFlags = 0;
		eventFlags = 0;
		lapTime = frameCount = 0;

		lapCount = 0;
		position = 1;
		speed = 0;
		verticalSpeed = 0;
		steerIndex = steerAngle = targetSteer = 0;
		wallImpact = 0;
		drifting = false;
		steerVelocity = 0;
		running = true;
		ready = true;

		frameCount = 0;
		active = true;
		if (world.totalLaps > 0) {
			lapTimes = new int[world.totalLaps];
		}
		hitFlags = 0;
		lapTime = lapCount = 0;
		position = 1;
		speed = 0;
		verticalSpeed = 0;
		steerIndex = steerAngle = targetSteer = 0;
		wallImpact = 0;
		drifting = false;
		steerVelocity = 0;
		running = true;
		ready = true;
		// Reverses the doubling of maxSpeed and acceleration and the quadrupling of accelFactor
		// done when boost starts, so the base handling returns.
		if (boosting) {
			boosting = false;
			boostTimer = 0;
			maxSpeed >>= 1;
			acceleration >>= 1;
			accelFactor = accelFactor >> 2;
		}
	}

	/**
	 * Returns a key-like bitmask for AI driving: 4 steers left, 8 steers right and 2 brakes.
	 * Example: difficulty 2 gives lookahead 6, threshold 14, margin 4 and sensitivity 15;
	 * difficulty 0 gives 2, 24, 2 and 0.
	 */
	private int chooseSteerMode()
	{
		int steerMode = 0;
		int difficulty;
		// calculate driver intelligence
		if (this == world.playerCar) {
			difficulty = 2;
		} else {
			// AI skill 0..2 rises with cupIndex and with places behind the player, and falls by 1
			// per 4 points ahead. Example: cupIndex 1, same place, 8 points ahead gives -1, which
			// clamps to 0. The player's own car uses 2.
			if ((difficulty = RaceScreen.cupIndex + (position - world.playerCar.position) - (gapBetween(this, world.playerCar) / 4)) < 0) {
				difficulty = 0;
			}
			if (difficulty >= 3) {
				difficulty = 2;
			}
		}
		int lookahead, threshold, margin, sensitivity;
		{
			lookahead = 2 + (difficulty * 8 >> 2);
			threshold = 24 - (difficulty * 20 >> 2);
			margin = 2 + difficulty;
			sensitivity = (difficulty * 30 >> 2);
		}

		int curvature;
		int lookIndex;
		int nextIdx;
		int afterNextIdx;
		int segmentAngle;
		{
			// find the narrowest track width along the nearly straight part ahead
			curvature = world.trackWidths[trackIndex];
			afterNextIdx = nextIndex(nextIdx = nextIndex(lookIndex = trackIndex));
			segmentAngle = RaceScreen.angleBetween(world.trackX[trackIndex],
					world.trackY[trackIndex], world.trackX[nextIdx], world.trackY[nextIdx]);
			boolean plain = true;

			// Walks lookahead points ahead and keeps the narrowest width while each segment stays
			// within 4 degrees of the first one; lookIndex always ends lookahead points ahead,
			// even after a bend stops the width search.
			for (int i = 0; i < lookahead; i++) {
				int idx = lookIndex;
				lookIndex = nextIndex(lookIndex);
				if (plain) {
					int alpha = angleDiff(
							RaceScreen.angleBetween(world.trackX[idx], world.trackY[idx],
								world.trackX[lookIndex], world.trackY[lookIndex]),
							segmentAngle);
					if (Math.abs(alpha) <= (4)) {
						int curve;
						if ((curve = world.trackWidths[lookIndex]) < curvature) {
							curvature = curve;
						}
					} else {
						plain = false;
					}
				}
			}
		}
		// From here curvature is the narrowest width in 1024-scaled units, comparable with
		// lateralOffset.
		curvature <<= 10;

		// calculate threshold indices based on curvature and intelligence
		int upperThreshold = -(curvature >> 2) + ((curvature >> 1) * difficulty >> 2);
		int lowerThreshold = -upperThreshold;

		int angle = RaceScreen.angleBetween(posX, posY, world.trackX[lookIndex], world.trackY[lookIndex]);
		// Positive alpha means the look-ahead point lies right of the heading, by that many
		// degrees.
		int alpha = angleDiff(angle, heading);

		int nextAngle = RaceScreen.angleBetween(world.trackX[nextIdx], world.trackY[nextIdx],
				world.trackX[afterNextIdx], world.trackY[afterNextIdx]);
		int nextAlpha = angleDiff(nextAngle, segmentAngle);
		// During a drift, steer against a targetSteer past 15 degrees either way to pull out of
		// it.
		if (drifting) {
			if (targetSteer > 15) {
				steerMode |= 4;
			} else if (targetSteer < -15) {
				steerMode |= 8;
			}

		} else if (lateralOffset > ((curvature >> 1) - carWidth * 2 / 3)) {
			steerMode |= 4;
		} else if (lateralOffset < ((-curvature >> 1) + (carWidth * 2 / 3))) {
			steerMode |= 8;
		}
		else if (alpha > threshold) {
			int lateralDelta = lateralOffset - prevLateral;
			if ((nextAlpha < 10) && (lateralDelta > -(1 << 11))) {
				if ((lateralOffset < ((curvature >> 1) - (carWidth * 4) / 3))) {
					steerMode = 8;
				}
			} else {
				steerMode = 8;
				if (((alpha > sensitivity) || (lateralOffset < lowerThreshold)) && (0 != (lastSteerState & 8))
						&& (lateralDelta <= -(margin << 10))) {
					steerMode |= 2;
				}
			}
		} else if (alpha < -threshold) {
			int lateralDelta = lateralOffset - prevLateral;
			if (nextAlpha > -10 && lateralDelta < (1 << 11)) {
				if (lateralOffset > ((-curvature >> 1) + (carWidth * 4) / 3)) {
					steerMode = 4;
				}
			} else {
				steerMode = 4;
				if ((alpha < -sensitivity || (lateralOffset > upperThreshold)) && (0 != (lastSteerState & 4))
						&& (lateralDelta >= (margin) << 10)) {
					steerMode |= 2;
				}
			}
		}
		lastSteerState = steerMode;
		prevLateral = lateralOffset;
		return steerMode;
	}

	/**
	 * Wraps a difference of degree angles into the range -179 to 179 with one correction. Example:
	 * 350 - 10 = 340 becomes -20.
	 */
	private static int angleDiff(final int angle1, final int angle2) {
		int angle = angle1 - angle2;
		if (angle >= 180) {
			angle -= 360;
		} else if (angle <= -180) {
			angle = 360 + angle;
		}
		return angle;
	}

	/**
	 * Signed distance in track points from the player car, counting trackX.length - 1 points per
	 * lap. Example: 101 points, this car on lap 2 at index 10, player on lap 3 at index 5 gives 10
	 * - (5 + 100) = -95.
	 */
	private static int gapBetween(final RacingCar myCar, final RacingCar playerCar) {
		if (myCar.lapCount == playerCar.lapCount) {
			return (myCar.trackIndex - playerCar.trackIndex);
		}
		int indexDiff;
		if (playerCar.lapCount > myCar.lapCount) {
			indexDiff = myCar.trackIndex
					- (playerCar.trackIndex + ((playerCar.lapCount - myCar.lapCount) * (world.trackX.length - 1)));
		} else {
			indexDiff = myCar.trackIndex + ((myCar.lapCount - playerCar.lapCount) * (world.trackX.length - 1))
					- playerCar.trackIndex;
		}
		return indexDiff;
	}

	/**
	 * Steering stiffness that falls linearly from idleOffset + 40 at rest to idleOffset at
	 * maxSpeed, so steerIndex turns the car less at speed.
	 */
	private int computeStiffness() {
		return (this.idleOffset + (((this.maxSpeed - this.speed) * 40) / this.maxSpeed));
	}

	private void updateDrive()
	{
		// Rebuilt from maxSpeed every update, so a doubled maxSpeed while boosting doubles it too;
		// opponents get their cup scaling again.
		acceleration = gearRatio * maxSpeed / topSpeed / 10;
		if (this != world.playerCar) {
			applyDrag();
		}
		int steerMode;
		// The player is driven by chooseSteerMode while results show; in raceState 3 the player's
		// mask is forced to brake only.
		if (this != world.playerCar || world.showResults) {
			steerMode = chooseSteerMode();
			if ((RaceScreen.instance.raceState == 3) && (this == world.playerCar)) {
				steerMode = 2;
			}
		} else {
			steerMode = GameCanvas.keysHeld;
		}
		if ((this == world.playerCar)) {
			// Bit 1 starts a boost by spending one boostLevel; it cannot restart while boosting.
			if (((steerMode & 1) != 0)) {
				if ((!boosting && (RaceScreen.boostLevel > 0))) {
					RaceScreen.boostLevel--;
					boosting = true;
					boostTimer = 0;
					maxSpeed <<= 1;
					acceleration <<= 1;
					accelFactor = accelFactor << 2;
				}
			}
			// The boost ends on the update where the counter, zeroed at the start, first exceeds
			// 100.
			if (boosting && (boostTimer++ > 100)) {
				boosting = false;
				boostTimer = 0;
				maxSpeed >>= 1;
				acceleration >>= 1;
				accelFactor = accelFactor >> 2;
			}
		}
		if (!world.countdownActive && !airborne) {
			// Bits 4, 0x400 and 0x100 steer left; 8, 0x800 and 0x200 steer right. When bits of
			// both groups are set, the left group wins.
			if (((steerMode & 4) == 0) && ((steerMode & 0x400) == 0)
					&& ((steerMode & 0x100) == 0)) {
				if (((steerMode & 8) != 0) || ((steerMode & 0x800) != 0)
						|| ((steerMode & 0x200) != 0)) {

					if (speed > 0)
					{
						if (drifting) {
							if (steerVelocity < driftLimit) {
								steerVelocity = driftLimit;
							}
							if (((steerMode & 8) == 0)) {
								acceleration = coastAccel;

							} else {
								acceleration = coastAccel >> 1;
							}
						} else {
							// Only 0x800 or 0x200 without plain 8 start a drift at speed; plain 8
							// steps steerIndex. chooseSteerMode returns only bits 2, 4 and 8, so
							// cars it drives enter drifting only through applyImpulse.
							if (speed >= 5 * 1024 && ((steerMode & 8) == 0)) {
								steerVelocity = driftLimit;
								drifting = true;
							} else {
								if (steerIndex < 2) {
									steerIndex++;
								}
							}
						}
					}
				} else {
					// no steering input: let the drift settle or center the wheel
					if (drifting) {
						if (steerVelocity > 2) {
							steerVelocity -= 2;
							if (steerVelocity < 2) {
								steerVelocity = 2;
							}
						} else if (steerVelocity < -2) {
							steerVelocity += 2;
							if (steerVelocity > -2) {
								steerVelocity = -2;
							}
						}
						int drt = coastAccel >> 2;
						// Same formula as the drag term below, so thrust roughly cancels drag and
						// the drift holds its speed, less the coastAccel share scaled by sin of
						// targetSteer.
						acceleration = (speed * speed / accelFactor) >> 10;
						acceleration -= drt * RaceScreen.sin(Math.abs(targetSteer)) >> 10;
					}
					else if (!drifting) {
						if (steerIndex > 0) {
							steerIndex--;
						} else if (steerIndex < 0) {
							steerIndex++;
						}
					}
				}
			}
			else if (speed > 0) {
				if (drifting) {
					if (steerVelocity > -driftLimit) {
						steerVelocity = -driftLimit;
					}
					if (((steerMode & 4) == 0)) {
						acceleration = coastAccel;
					} else {
						acceleration = coastAccel >> 1;
					}

				} else {
					if (speed >= 5 * 1024 && ((steerMode & 4) == 0)) {
						steerVelocity = -driftLimit;
						drifting = true;
					} else {
						if (steerIndex > -2) {
							steerIndex--;
						}
					}
				}
			}
			// Outside a drift, motion angle and pose follow steerIndex directly. Example:
			// idleOffset 20, at rest, steerIndex 2: stiffness 60 gives steerAngle 60 * 2 * 7 / 24
			// = 35, and targetSteer is 15.
			if (!drifting) {

				steerAngle = computeStiffness() * steerIndex * 7 / 24;
				targetSteer = steerTable[(steerTable.length >> 1) + steerIndex];
			}

		}
		// Quadratic drag, equal to acceleration at maxSpeed; it is not applied while airborne, so
		// speed is kept in the air.
		int borderSteery = (speed * speed / accelFactor) >> 10;
		int avgSpeed = speed;
		if (!airborne) {
			if (!world.countdownActive && ((steerMode & 2) == 0)) {
				if (drifting) {
				}
				// Thrust shrinks with cos of the motion angle, so sharper turns gain less speed.
				speed += (acceleration * RaceScreen.cos(Math.abs(steerAngle)) >> 10);
			}
			// brake handling
			else {
				if (avgSpeed > 0) {
					eventFlags |= 0x1000;
				}
				wallImpact += brakeForce;
			}
		}

		// viscous drag:
		if (!airborne) {
			speed += (-borderSteery - wallImpact);

		}

		if (speed < 0) {
			speed = 0;
		}
		if ((avgSpeed == 0) && (speed > 0)) {
			eventFlags |= 0x800;
		}

		// convert the speed to 2d coordinate system...
		if (speed > 0) {
			// Motion direction is heading plus steerAngle, corrected by the turn of the current
			// segment; with heading 0 the car moves towards smaller posY.
			final int ang = heading - ((nextHeading - prevHeading) - (steerAngle));
			posY += (-speed * RaceScreen.cos(ang)) >> 10;
			posX += (speed * RaceScreen.sin(ang)) >> 10;
		}

		if (drifting && !airborne) {
			// Java binds && tighter than ||: the drift ends when both angles are within 15 degrees
			// and steerVelocity is below driftLimit, or when speed drops under 5 * 1024.
			if (Math.abs(targetSteer) <= 15 && Math.abs(steerAngle) <= 15
					&& Math.abs(steerVelocity) < driftLimit || speed < 5 * 1024) {
				drifting = false;
				steerAngle = targetSteer;
			} else {
				if (speed < 5 * 1024) {
					if (targetSteer >= 15) {
						steerVelocity = -2;
					} else if (targetSteer <= -15) {
						steerVelocity = 2;
					}
				}
				// targetSteer drifts by steerVelocity within plus or minus steerLimit.
				targetSteer += steerVelocity;
				if (targetSteer > steerLimit) {
					targetSteer = steerLimit;
				} else if (targetSteer < -steerLimit) {
					targetSteer = -steerLimit;
				}
				int steerBonus = 0;
				// steerAngle chases targetSteer faster at low speed and with a larger gap.
				// Example: at maxSpeed the base 0 becomes 1; a gap of 50 adds 2, so the step is 3
				// degrees.
				if ((steerBonus = 4 - 4 * (speed - 5 * 1024) / (maxSpeed - 5 * 1024)) == 0) {
					steerBonus = 1;
				}
				steerBonus += 4 * Math.abs(targetSteer - steerAngle) / 100;
				if (targetSteer > steerAngle) {
					steerAngle += steerBonus;
				} else if (targetSteer < steerAngle) {
					steerAngle -= steerBonus;
				}

			}
		}

		if (this == world.playerCar) {
			int segIdx = profile.length >> 1;
			// Picks the frame whose profile value matches targetSteer, scanning the left half from
			// the outside in. Example: profile {-30, -15, 0, 15, 30} and targetSteer -20 choose
			// frame 1 (-15); positive values scan the right half from the outside in.
			if (targetSteer < 0) {// jede vlevo
				for (int j = 0; j < segIdx; j++) {
					if (targetSteer <= (profile[j])) {
						segIdx = j;
						break;
					}
				}
			} else if (targetSteer > 0) { // jede vpravo
				for (int j = profile.length - 1; j > segIdx; j--) {
					if (targetSteer >= (profile[j])) {
						segIdx = j;
						break;
					}
				}
			}

			sprite.setFrame(segIdx);
			animFrames = sprite.getFrameBytes(segIdx);
		} else {
			int segIdx = profile.length >> 1;
			if (targetSteer < 0) {// jede vlevo
				for (int j = 0; j < segIdx; j++) {
					if (targetSteer <= (profile[j])) {
						segIdx = j;
						break;
					}
				}
			} else if (targetSteer > 0) { // jede vpravo
				for (int j = profile.length - 1; j > segIdx; j--) {
					if (targetSteer >= (profile[j])) {
						segIdx = j;
						break;
					}
				}
			}

			sprite.setFrame(segIdx);
			animFrames = sprite.getFrameBytes(segIdx);

		}

	}

	/**
	 * computes the lateral offset on the track and pushes the car back inside
	 * the track borders
	 */
	private void updateLateral() {
		wallImpact = 0;
		// Length of the current segment projected on the heading; remaining is the part still
		// ahead of the car.
		int segmentLength = (world.trackX[nextIndex] * RaceScreen.sin(heading) - world.trackY[nextIndex] * RaceScreen.cos(heading)
				- (world.trackX[trackIndex] * RaceScreen.sin(heading) - world.trackY[trackIndex] * RaceScreen.cos(heading))) >> 10;
		int remaining = distanceAlong(world.trackX[nextIndex], world.trackY[nextIndex], heading);
		int dxNext = world.trackX[nextIndex] - posX;
		int dyNext = posY - world.trackY[nextIndex];
		// Sideways offsets of the car from the next and current track points, measured across the
		// heading.
		int offsetNext = -(dxNext * RaceScreen.cos(heading) - dyNext * RaceScreen.sin(heading)) >> 10;
		int dxCurrent = world.trackX[trackIndex] - posX;
		int dyCurrent = posY - world.trackY[trackIndex];
		int offsetCurrent = -(dxCurrent * RaceScreen.cos(heading) - dyCurrent * RaceScreen.sin(heading)) >> 10;
		// Interpolates between the two offsets by progress. Example: offsets 0 and 2048, segment
		// 32768, remaining 8192 give 2048 * 24576 / 32768 = 1536.
		lateralOffset = offsetCurrent + (offsetNext - offsetCurrent) * (segmentLength - remaining) / segmentLength;
		roadWidth = world.trackWidths[trackIndex] << 10;
		int nextWidth = world.trackWidths[nextIndex] << 10;
		int halfTrack;
		if (roadWidth == nextWidth) {
			halfTrack = roadWidth >> 1;
		} else {
			// Road width blends from the current point's width (remaining equals the segment) to
			// the next one's (remaining 0).
			roadWidth = (roadWidth - nextWidth) * remaining / segmentLength + nextWidth;
			halfTrack = roadWidth >> 1;
		}
		int leftLimit = -halfTrack;
		int rightLimit = halfTrack;
		int leftEdge = lateralOffset - (carWidth >> 1);
		int rightEdge = lateralOffset + (carWidth >> 1);
		if (leftEdge < -halfTrack) {
			if (leftEdge < leftLimit) {
				// Moves the car sideways, across its heading, so its left edge rests on the
				// border.
				int push = -(lateralOffset + (-leftLimit - (carWidth >> 1)));
				posX = (push * RaceScreen.cos(heading) >> 10) + posX;
				posY += push * RaceScreen.sin(heading) >> 10;
				// Penetration weighted by speed ratio decides hard or light. Example: 2048 deep at
				// half speed gives 1024, a hard hit.
				if ((leftLimit - leftEdge) * speed / maxSpeed >= 1024) {
					hitFlags |= 2;
				} else {
					hitFlags |= 1;
				}
			}
			if (speed != 0 && !airborne) {
				eventFlags |= 1;
				drifting = false;
				// Scraping costs up to 512 of speed per update at maxSpeed, charged on the next
				// drive step.
				wallImpact += 512 * speed / maxSpeed;
			}
		}
		if (rightEdge > halfTrack) {
			if (rightEdge > rightLimit) {
				int push = -(lateralOffset - (rightLimit - (carWidth >> 1)));
				posX = (push * RaceScreen.cos(heading) >> 10) + posX;
				posY += push * RaceScreen.sin(heading) >> 10;
				if ((rightEdge - rightLimit) * speed / maxSpeed >= 1024) {
					hitFlags |= 2;
				} else {
					hitFlags |= 1;
				}
			}
			if (speed != 0 && !airborne) {
				eventFlags |= 2;
				drifting = false;
				wallImpact += 512 * speed / maxSpeed;
			}
		}
	}

	/**
	 * Advances the car's track point, then sets heading and groundHeight by how far the car is
	 * between its current and next point.
	 */
	private void updateTrackPosition()
	{
		distToNext = (distanceAlong(world.trackX[nextIndex], world.trackY[nextIndex],
				nextHeading));

		// A non-positive distance means the car passed the next point; looping covers passing
		// several in one update.
		while (distToNext <= 0) {
			trackIndex = nextIndex;

			// Crossing index 0 closes a lap. lapCount starts at 0, so the first crossing stores
			// nothing. Lap n's time goes to lapTimes[n - 1] while n is at most totalLaps.
			if (trackIndex == 0) {
				if ((lapCount < 1) || (lapCount > world.totalLaps)) {
				} else {
					lapTimes[lapCount - 1] = lapTime;
				}
				lapTime = 0;
				lapCount++;
			}

			nextIndex = (nextIndex(trackIndex));
			prevHeading = nextHeading;
			nextHeading = (RaceScreen.angleBetween(world.trackX[trackIndex], world.trackY[trackIndex],
					world.trackX[nextIndex], world.trackY[nextIndex]));
			// Unwraps so nextHeading and prevHeading differ by less than 180. Example: prev 350,
			// next 10 makes prev -10, so heading runs -10 to 10.
			if (nextHeading - prevHeading >= (180)) {
				prevHeading += 360;
			} else if (nextHeading - prevHeading <= -180) {
				prevHeading -= 360;
			}

			heading = prevHeading;

			prevSlope = slope;
			short wPrev, wCurrent;
			wCurrent = (world.trackHeights[trackIndex]);
			wPrev = (world.trackHeights[nextIndex]);
			if (wCurrent == wPrev) {
				slope = 90;
			} else {
				slope = RaceScreen.angleBetween(0, wPrev, 32, wCurrent);
			}

			// On the ground and hitting a rise in slope, the car gets an upward speed of half its
			// speed times cos(prevSlope), which can launch it.
			if (height <= groundHeight && slope > prevSlope) {
				verticalSpeed = ((speed * RaceScreen.cos(prevSlope)) >> 10) >> 1;

			}

			distToNext = (distanceAlong(world.trackX[nextIndex], world.trackY[nextIndex],
					nextHeading));

		}
		// Sideways offset of the car from the next point, across nextHeading.
		final int dMouse = ((world.trackX[nextIndex] - posX) * RaceScreen.cos(nextHeading)
				- ((posY - world.trackY[nextIndex]) * RaceScreen.sin(nextHeading))) >> 10;

		final int alpha;
		int dxw;
		// Guards the division when the segment turns by exactly 90 degrees.
		if ((dxw = RaceScreen.cos(alpha = nextHeading - prevHeading)) == 0) {
			dxw = 1;
		}
		{
			int tracklen = 32 << 10;
			// The nominal 32 << 10 segment length is stretched or shortened by the car's sideways
			// offset in a bend, so progress is measured along the lane the car is in.
			dxw = ((tracklen + dMouse * RaceScreen.sin(alpha) / dxw));

			if (distToNext > dxw) {
				distToNext = dxw;
			}

			// Heading turns linearly with progress. Example: alpha 20 at half the segment gives
			// prevHeading + 10.
			heading = prevHeading + alpha * (dxw - distToNext) / dxw;

		}

		prevGroundHeight = groundHeight;
		{
			int wPrev;
			int wCurrent;
			wPrev = ((world.trackHeights[trackIndex] << 10));
			wCurrent = ((world.trackHeights[nextIndex] << 10));

			if (wPrev != wCurrent) {
				// groundHeight follows trackHeights, scaled by 1024, linearly from the current point to
				// the next.
				groundHeight = wPrev + (((wCurrent - wPrev) * (dxw - distToNext)) / dxw);
			} else {
				groundHeight = wPrev;
			}
		}
	}

	private void updateVertical() {
		prevHeight = height;
		// Gravity is 256 per update, but a car resting on the ground gets a pull of 4096 so it
		// follows falling ground instead of floating off it.
		if (verticalSpeed == 0 && prevHeight == prevGroundHeight) {
			verticalSpeed -= 1024 * 4;
		} else {
			verticalSpeed -= 256;
		}
		// height may not go below groundHeight. Touching it stops downward motion and ends
		// airborne; anything above counts as airborne.
		if ((height += verticalSpeed) <= groundHeight) {
			height = groundHeight;
			if (verticalSpeed <= 0) {
				verticalSpeed = 0;
			}
			boolean last = airborne;
			airborne = false;
			// Landing after being airborne gives the player a sound and 500 points.
			if (this == world.playerCar && last && !airborne) {
				Config.playSound(3, 4);
				Config.addScore(500);
			}
		} else {
			airborne = true;
			if (this == world.playerCar) {
				// The player's car counts as drifting in the air, so updateDrive's drift handling
				// runs after landing.
				drifting = true;
			}

		}
	}

	public final void update()
	{
		// A stopped car is neither moved nor timed.
		if (!running) {
			return;
		}
		eventFlags = 0;
		hitFlags = 0;

		// Lap time runs only after the first crossing of point 0, outside the countdown and in
		// raceState 0.
		if (!world.countdownActive && lapCount > 0 && world.raceState == 0) {
			lapTime += 1;
			++frameCount;

		}

		updateDrive();

		// The drive step moved the car, so nextIndex is refreshed from trackIndex before the track
		// position is updated.
		nextIndex = (nextIndex(trackIndex));

		updateTrackPosition();

		updateLateral();

		updateVertical();
	}

	/**
	* Signed distance of the point (xl, yl) from the car measured along
	* direction phi
	*/
	private int distanceAlong(int xl, int yl, int phi) {
		final int x2 = xl - posX;
		final int y = posY - yl;
		// Positive when the point lies ahead along phi. Example: phi 0 gives posY - yl, matching
		// motion towards smaller y.
		return (x2 * RaceScreen.sin(phi) + (y) * RaceScreen.cos(phi)) >> 10;
	}

	/**
	 * Puts the car on a track point, offset sideways by shoulderOffset world units, with its
	 * headings and slopes set so update can run; prevSlope is taken from the segment before the
	 * point.
	 */
	public final void placeOnTrack(final int trackIndex, final int shoulderOffset) {
		this.trackIndex = trackIndex;
		this.lateralOffset = shoulderOffset << 10;
		height = (world.trackHeights[this.trackIndex] << 10);
		int prevIdx = RacingCar.prevIndex(this.trackIndex);
		heading = RaceScreen.angleBetween(world.trackX[prevIdx], world.trackY[prevIdx],
				world.trackX[this.trackIndex], world.trackY[this.trackIndex]);

		posX = world.trackX[this.trackIndex];
		// shoulderOffset is unscaled, so multiplying by the trig value gives the 1024-scaled
		// offset of the other coordinates.
		posX += shoulderOffset * RaceScreen.cos(heading);
		posY = world.trackY[this.trackIndex];
		posY += shoulderOffset * RaceScreen.sin(heading);

		groundHeight = height;
		int nextIdx = nextIndex(this.trackIndex);
		nextHeading = RaceScreen.angleBetween(world.trackX[this.trackIndex], world.trackY[this.trackIndex],
				world.trackX[nextIdx], world.trackY[nextIdx]);
		prevHeading = heading;

		if (nextHeading - prevHeading >= (180)) {
			prevHeading += 360;
		} else if (nextHeading - prevHeading <= -180) {
			prevHeading -= 360;
		}

		heading = prevHeading;
		short wPrev, wCurrent;
		wCurrent = world.trackHeights[trackIndex];
		wPrev = (world.trackHeights[nextIdx]);
		if (wCurrent == wPrev) {
			slope = 90;
		} else {
			slope = RaceScreen.angleBetween(0, wPrev, 32, wCurrent);
		}
		wCurrent = (world.trackHeights[prevIdx]);
		wPrev = world.trackHeights[trackIndex];
		if (wCurrent == wPrev) {
			prevSlope = 90;
		} else {
			prevSlope = RaceScreen.angleBetween(0, wPrev, 32, wCurrent);
		}

	}

	/**
	 * applies a collision impulse to the car
	 *
	 * @param newX x of the impact point in world coordinates
	 * @param newY y of the impact point in world coordinates
	 * @param dx displacement on x coordinate
	 * @param dy displacement on y coordinate
	 */
	private void applyImpulse(final int newX, final int newY, final int dx, final int dy) {
		impactX = newX;
		impactY = newY;

		// A zero displacement is counted as a total crash and leaves position and speed unchanged.
		if (dx == 0 && dy == 0) {// total crash
			eventFlags |= 0x80;
			hitFlags |= 2;
			return;
		}
		// compute collision severity to decide if whole crash or just impact event
		if ((Math.abs(dx) + Math.abs(dy)) >= 1024)// total crash
		{
			eventFlags |= 0x80;
			hitFlags |= 2;
		} else // just some car impact
		{
			eventFlags |= 0x40;
			hitFlags |= 1;
		}

		posX += dx;
		posY += dy;
		// Adds the displacement to the current velocity vector and derives the new motion angle
		// and speed from the sum.
		int velocityX = (speed * RaceScreen.sin(heading + steerAngle)) >> 10;
		int velocityY = (-speed * RaceScreen.cos(heading + steerAngle)) >> 10;

		velocityX += dx;
		velocityY += dy;
		// compute new direction
		steerAngle = (RaceScreen.angleBetween(0, 0, velocityX, velocityY) - heading);

		if (steerAngle >= 180) {
			steerAngle -= 360;
		} else if (steerAngle <= -180) {
			steerAngle += 360;
		}

		// recompute speed
		speed = (RaceScreen.fixedSqrt((velocityX * velocityX + velocityY * velocityY) >> 10));

		// start drifting when the direction changed
		if (targetSteer != steerAngle) {
			drifting = true;
			if (steerVelocity == 0) {
				if (steerAngle > targetSteer) {
					steerVelocity = 4;
				} else if (steerAngle < targetSteer) {
					steerVelocity = -4;
				}
			}
		}
	}

	/**
	 * Puts the car 1024 below its top speed.
	 */
	public final void resetSpeed() {
		speed = maxSpeed - 1024;
	}

	/**
	 * adds the player car's particle effects to the world
	 */
	private void emitEffects()
	{
		if (this != world.playerCar) {
			return;
		}
		// 0x2000 marks speed over 5000 and gates the tyre smoke below.
		if (speed > (5000)) {
			eventFlags |= 0x2000;
		} else {
			eventFlags &= ~0x2000;
		}

		blinkOffset = 0;
		// Always 1024 here, since only the player car gets this far, so sprite sizes stay
		// unscaled.
		int scalerValue = (((world.playerCar).scale << 10) / this.scale);
		int spriteWidth = (sprite.width() * scalerValue) >> 10;
		int spriteHeight = (sprite.height() * scalerValue) >> 10;
		int spriteLeft = screenX - (spriteWidth >> 1);
		int spriteTop = screenY - spriteHeight;
		int frontLeftX = spriteLeft + ((animFrames[0] * scalerValue) >> 10);
		int frontRightX = screenX + (spriteWidth >> 1) - ((animFrames[1] * scalerValue) >> 10);
		int rearLeftX = spriteLeft + ((animFrames[2] * scalerValue) >> 10);
		int rearLeftY = spriteTop + ((animFrames[3] * scalerValue) >> 10);
		int rearRightX = spriteLeft + ((animFrames[4] * scalerValue) >> 10);
		int rearRightY = spriteTop + ((animFrames[5] * scalerValue) >> 10);

		if (((eventFlags & 0x2000) != 0)
				&& !airborne
				&& world.smokeSprite != null) {
			// Four puffs per rear wheel; left-wheel puffs get a negative velX and right-wheel
			// puffs a positive one.
			Sprite sideSmoke = new Sprite(world.smokeSprite);

			// Java's % keeps the sign, so these jitters range from -2 to 2 and -4 to 4.
			rearLeftX += GameCanvas.random.nextInt() % 3;
			rearRightX += GameCanvas.random.nextInt() % 3;

			rearLeftY = (rearLeftY + (GameCanvas.random.nextInt() % 5))
					+ (GameCanvas.random.nextInt() % 5);
			sideSmoke.setPosition(rearLeftX, rearLeftY
					+ 3, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = -2 - (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);
			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearLeftX, rearLeftY
					+ 6, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = -2 - (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);

			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearLeftX, rearLeftY
					+ 3, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = -2 - (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);
			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearLeftX, rearLeftY
					+ 6, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = -2 - (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);

			// other back tire
			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearRightX, rearRightY
					+ 3, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = 2 + (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);
			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearRightX, rearRightY + 6, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = 2 + (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);

			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearRightX, rearRightY
					+ 3, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = 2 + (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);
			sideSmoke = new Sprite(world.smokeSprite);
			sideSmoke.setPosition(rearRightX, rearRightY
					+ 6, Graphics.HCENTER | Graphics.BOTTOM);
			sideSmoke.velX = 2 + (GameCanvas.randomIndex(5));
			sideSmoke.velY = -GameCanvas.randomIndex(5) + 5;
			sideSmoke.effect = true;
			world.addItem(sideSmoke);
		}
		if ((eventFlags & 1) != 0) { // scraping the left track edge
			Sprite turnLight = new Sprite(frontLeftX, (screenY - (spriteHeight >> 2)), 3, 0, (spriteHeight >> 1));
			turnLight.effect = true;
			world.addItem(turnLight);
		}

		if ((eventFlags & 2) != 0)
		{ // scraping the right track edge
			Sprite turnLight = new Sprite(frontRightX, (screenY - (spriteHeight >> 2)), 3, 1, (spriteHeight >> 1));
			turnLight.effect = true;
			world.addItem(turnLight);
		}

		if ((eventFlags & 0x80) != 0 || ((eventFlags & 0x40) != 0))
		{ // crash
			// emit transposed crash point
			int relX = impactX - world.cameraX;
			int relY = world.cameraY - impactY;
			int dx = ((relX * RaceScreen.cos(world.cameraHeading)) - relY * RaceScreen.sin(world.cameraHeading)) >> 10;
			int dz = ((relX * RaceScreen.sin(world.cameraHeading)) + relY * RaceScreen.cos(world.cameraHeading)) >> 10;

			dx = RaceScreen.halfWidth + 85 * dx / dz;
			dz = RaceScreen.panelTop + (85 * (world.cameraHeight - height)) / dz;

			Sprite crashMark;
			if ((eventFlags & 0x80) != 0) {
				crashMark = new Sprite(dx, dz, 9, 2, 2);
			} else {
				crashMark = new Sprite(dx, dz, 4, 2, 2);
			}
			crashMark.effect = true;
			world.addItem(crashMark);
			Config.addScore(200);
		}

		if ((drifting) && (this == world.playerCar)) {
			Math.abs(targetSteer);
			Math.abs(targetSteer);
		}

		// the car started moving
		if (((eventFlags & 0x800)) != 0 && (this == world.playerCar)) {
			if (world.dustSprite != null) {
				Sprite dust = new Sprite(world.dustSprite);
				dust.setPosition(rearLeftX + 5, rearLeftY, (Graphics.RIGHT | Graphics.BOTTOM));
				dust.effect = true;
				dust.setFlip(0, 1);
				world.addItem(dust);
				dust = new Sprite(world.dustSprite);
				dust.setPosition(rearRightX - 5, rearRightY, Graphics.BOTTOM | Graphics.LEFT);
				dust.effect = true;
				dust.setFlip(1, 1);
				world.addItem(dust);
			}
			Config.addScore(400);
		}

		// Above the ground last update and on it now means a touchdown: sparks, dust for the
		// player, and the bounce in blinkPattern.
		if (prevHeight != prevGroundHeight && height == groundHeight) {
			// landing sparks
			int middleX = (rearRightX - rearLeftX) / 2 + rearLeftX;
			for (int i = 0; i < 4; i++) {
				Sprite smoke;
				if (i < 2) {
					smoke = new Sprite(middleX - 3, screenY, 3, 0, 2);
				} else {
					smoke = new Sprite(middleX + 3, screenY, 3, 1, 2);
				}
				smoke.effect = true;
				world.addItem(smoke);
			}
			if (this == world.playerCar && world.dustSprite != null) {
				Sprite dust = new Sprite(world.dustSprite);
				dust.setPosition(rearLeftX, rearLeftY, (Graphics.RIGHT | Graphics.BOTTOM));
				dust.effect = true;
				dust.setFlip(0, 1);
				world.addItem(dust);
				dust = new Sprite(world.dustSprite);
				dust.setPosition(rearRightX, rearRightY, Graphics.BOTTOM | Graphics.LEFT);
				dust.effect = true;
				dust.setFlip(1, 1);
				world.addItem(dust);
			}

			blinkIndex = 0;
		} else if (height <= groundHeight &&
			 (this == world.playerCar)
			 && speed > 0) {
			// random bump based on abs(steer angle)
			if (flickerState == -1) {
				// A one-update bump of 1 pixel; flickerState keeps two bumps from following each
				// other, and the chance depends on the steer angle.
				if ((GameCanvas.randomSigned(11 - Math.abs(targetSteer) * 10 / 60)) == 0) {
					blinkOffset = 1;
					flickerState = 0;
				}
			} else {
				flickerState = -1;
			}
		}

		// Steps the landing bounce only when GameCanvas.toggle is false; after the last entry the
		// index returns to -1.
		if (blinkIndex >= 0 && !GameCanvas.toggle) {
			blinkOffset = blinkPattern[blinkIndex];
			if (++blinkIndex >= blinkPattern.length) {
				blinkIndex = -1;
			}
		}
	}

	/**
	 * paints the car at its screen position, plus the boost effect for the
	 * player car
	 *
	 * @param g graphics to paint on
	 * @param offX horizontal screen offset
	 * @param offY vertical screen offset
	 */
	public final void paint(Graphics g, int offX, int offY) {
		int fx = (screenX + offX);
		int fy = (screenY + offY + blinkOffset);
		int left = fx - (sprite.width() >> 1);
		int top = fy - sprite.height();

		sprite.draw(g, left, top);

		// The flame shows for two updates and hides for two (boostTimer 0 and 1 drawn, 2 and 3
		// hidden), placed by per-frame anchors of boostSprite.
		if (this == world.playerCar && boosting && (boostTimer >> 1) % 2 == 0) {
			int currentFrame = sprite.currentFrame();
			byte relx = world.boostSprite.anchors[currentFrame][0];
			byte rely = world.boostSprite.anchors[currentFrame][1];
			int atx = screenX + offX + sprite.offsetX + relx - (sprite.width() >> 1);
			int aty = screenY + offY + blinkOffset - sprite.height() + sprite.offsetY + rely;
			world.boostSprite.setFrame(currentFrame);
			world.boostSprite.setPosition(atx, aty, Graphics.TOP | Graphics.LEFT);
			world.boostSprite.draw(g);
		}
	}

	/**
	 * Draws the current frame scaled by frameScale, bottom-centred on the screen position, without
	 * the bounce or boost flame.
	 */
	public final void paint(Graphics g, int offX, int offY, int frameScale) {
		if (sprite == null) {
			return;
		}
		Frame frame = sprite.frames[sprite.currentFrame()];
		frame.setScale(frameScale);
		frame.drawAnchored(g, screenX + offX, screenY + offY, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * projects the car onto the screen when it is near the focused track
	 * point and registers it for drawing
	 */
	public final void updateScreenPos()
	{

		// Skips cars not within 8 points ahead of focusIndex, counting across the lap wrap.
		// Example: 100 points per lap, focus 97, trackIndex 2 gives 100 - 97 + 2 = 5, so it is
		// drawn.
		if (((world.trackX.length - 1) - world.focusIndex)
				+ trackIndex >= 8 && (trackIndex >= (world.focusIndex + 8) ||
		(trackIndex < world.focusIndex))) {
			return;
		}
		int xz;
		final int x2 = (xz = posX - world.cameraX);
		final int y = (xz = world.cameraY - posY);
		final int x = ((x2 * RaceScreen.cos(world.cameraHeading) - y * RaceScreen.sin(world.cameraHeading)) >> 10);

		if (this == (world.playerCar)) {
			// The player is drawn at a fixed depth of 36 << 10; other cars use their camera-space
			// depth, at least 1024 so the division stays finite.
			scale = (36 << 10);
		} else {
			scale = ((xz = (x2 * RaceScreen.sin(world.cameraHeading) + (y) * RaceScreen.cos(world.cameraHeading))) >> 10);
			if (scale < (1024)) {
				scale = (1024);
			}
		}

		xz = world.cameraHeight - height;
		screenX = RaceScreen.halfWidth + (x * 85) / scale;
		screenY = RaceScreen.panelTop + (xz * 85) / scale;

		{
			// Points ahead of focusIndex, wrapped and reduced by one with a floor of 0, passed to
			// insertCar as the drawing slot.
			int addend = ((trackIndex - world.focusIndex));
			if (addend < 0) {
				addend += world.trackX.length - 1;
			}
			if (--addend < 0) {
				addend = 0;
			}

			world.insertCar(this, addend);
			emitEffects();

		}
	}

	/**
	 * Valid indices run from 0 to trackX.length - 2; the last array element is never an index, and
	 * 0 wraps back to trackX.length - 2.
	 */
	private static int prevIndex(int current) {
		if (((current = current - 1)) < 0) {
			current = world.trackX.length - 2;
		}
		return current;
	}

	public final static int nextIndex(int current) {
		if (((current += 1)) >= world.trackX.length - 1) {
			current = 0;
		}
		return current;
	}

	/**
	 * collides with another car when the two overlap
	 *
	 * @param player the other car
	 * @return true if a collision was performed
	 */
	public final boolean collideWith(final RacingCar player) {
		int tdx;
		// Only cars on the same or an adjacent track point are tested, including across the lap
		// wrap. Example: 101 points, indices 0 and 99 differ by 99, so they are tested.
		if ((tdx = Math.abs(trackIndex - player.trackIndex)) > 1
				&& tdx < world.trackX.length - 2) {
			return false;
		}

		final int wplayer = carWidth * RaceScreen.sin(heading), wrival = player.carWidth * RaceScreen.sin(player.heading);
		// Each car's reference point is moved carWidth ahead along its heading.
		final int pthw = posX + (wplayer >> 10), pthh = posY - ((carWidth * RaceScreen.cos(heading)) >> 10),
				prthw = player.posX + (wrival >> 10), prthh = player.posY - ((player.carWidth * RaceScreen.cos(player.heading))
					>> 10);

		final int trackAngle = RaceScreen.angleBetween(pthw, pthh, prthw, prthh);
		int pthsx;

		// Distance between the two points is the axis difference divided by sin or cos of their
		// angle, using the axis where that trig value is large.
		if ((trackAngle >= 45 && trackAngle < 135)
				|| (trackAngle >= (225) && trackAngle < 315)) {
			pthsx = ((prthw - pthw << 10) / RaceScreen.sin(trackAngle));
		} else {

			pthsx = (pthh - prthh << 10);

			pthsx /= RaceScreen.cos(trackAngle);
		}

		// Non-positive when the cars are closer than the sum of their half widths.
		int overlap = pthsx - ((carWidth >> 1) + (player.carWidth >> 1));

		if (overlap <= 0) {
			// middle collision coordinates
			int xCoordinate = pthw + ((((pthsx) / 2) * RaceScreen.sin(trackAngle)) >> 10), yCoordinate = pthh
					- ((((pthsx) / 2) * RaceScreen.cos(trackAngle)) >> 10);

			/* M1(v1 - u1) = M2(u2 - v2)*/
			int vx = (overlap * RaceScreen.sin(trackAngle)) >> 10, vy = (-overlap * RaceScreen.cos(trackAngle)) >> 10;
			// Splits the push by mass; the constructor sets mass 1, so each car takes half and the
			// other car gets the rest in the opposite direction.
			int dx = (vx * player.mass) / (mass + player.mass), dy = (vy * player.mass) / (mass + player.mass);
			applyImpulse(xCoordinate, yCoordinate, dx, dy);
			vx -= dx;
			vy -= dy;
			// rival car collision
			player.applyImpulse(xCoordinate, yCoordinate, -vx, -vy);

			return true;
		}
		return false;
	}

	/**
	 * Weakens opponents' acceleration by cup: cup 0 keeps 20/23, cup 1 keeps 21/23, cup 2 and
	 * above 20/24. updateDrive rebuilds acceleration every update, so this is applied afresh each
	 * time.
	 */
	public final void applyDrag() {
		if (RaceScreen.cupIndex >= 2) {
			acceleration = (acceleration * 20) / 24;
		} else {
			acceleration = (acceleration * (RaceScreen.cupIndex + 20) / 23);
		}
		maxSpeed = (maxSpeed * 100) / 100;
		acceleration = acceleration * 100 / 100;
	}
}
