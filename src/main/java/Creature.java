/*
 * A creature that roams a rectangle inside a world that wraps horizontally. Its position and
 * velocity are fixed point with 10 fraction bits, while the area, the sprite size and the player
 * are whole pixels. The constructor reads the type's 12-byte stat record, measures the sprite and
 * spawns the creature heading for a random point on the area's edge. Each update runs a state
 * machine: state 1 walks toward the target in a zigzag, state 0 pauses, and state 2 runs straight
 * at runSpeed for fleeTime. State 2 starts through startFlee when a roll on the player's nearness
 * and motion succeeds. Moves are checked against neighbours in GameLevel.drawables around
 * selfIndex, which must be this creature's slot there.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature
		implements Renderable {
	public int typeIndex;
	public boolean active;
	public int posX;
	public int posY;

	/**
	 * Proposed position for this tick. update builds it, isInsideArea tests it, and it is copied
	 * to posX and posY only if the move is allowed.
	 */
	private int nextX;
	private int nextY;

	/**
	 * Pixel size measured from the sprite by the constructor's drawSprite(null, ...) call, used
	 * for culling, overlap and blocking.
	 */
	private int width;
	private int height;

	/**
	 * Fixed-point velocity. pickTarget sets it to the full offset to the target, and update then
	 * scales it down to the allowed speed.
	 */
	private int velX;
	private int velY;

	/**
	 * Counts down by dt outside states 0 and 2. Once it is negative the flee roll runs and the
	 * timer is reset to 1000.
	 */
	private int thinkTimer;
	/**
	 * Remaining run time in state 2, armed from fleeTime by setState(2).
	 */
	private int stateTimer;
	/**
	 * Player pixel position at the last flee roll, used to measure how far the player has moved
	 * since.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Counts down to the next flip of zigzagFlipped and is reloaded from zigzagPeriod.
	 */
	private int zigzagTimer;
	public int phase;
	/**
	 * Frame index last chosen by drawAt: 0, 4 or 9.
	 */
	public int frame;
	private int worldWidth;
	/**
	 * While set, update commits no move and isOverlapping reports true. Every setState clears it.
	 */
	public boolean stopped;
	private boolean zigzagFlipped = false;
	/**
	 * Roaming rectangle in pixels. Targets lie on its edges, and the next position must stay
	 * strictly inside it.
	 */
	private int areaX;
	private int areaY;
	private int areaW;
	private int areaH;
	private int targetX;
	private int targetY;
	/**
	 * Holds -1 until spawn, then 0, 1 or 2. Only setState changes it.
	 */
	public int state;
	/**
	 * State before the latest setState, so that a pause taken while running in state 2 can go back
	 * to state 2.
	 */
	private int prevState;
	private int idleTimer;
	private int frameCount;
	public int selfIndex;
	/**
	 * Set by pickTarget once a state exists. The next update then keeps the old position for that
	 * tick and clears the flag.
	 */
	private boolean repath;
	/**
	 * Static, so the record table is read once and shared by every creature.
	 */
	private static final byte[] stats = AssetLoader.loadBytes(38); // 12 stat bytes per creature type

	public Creature(int type, int groundHeight, int areaX, int areaY, int areaW, int areaH, int worldWidth, int worldHeight) {
		zigzagFlipped = false;
		typeIndex = type;
		this.worldWidth = worldWidth;
		active = false;
		state = -1;
		prevState = -1;
		// Must run before drawSprite, which reads the frame count that loadStats stores in
		// frameCount.
		loadStats(typeIndex);
		drawSprite(null, 0, 0, 0, false);

		// The area must be assigned before spawn, which draws the start point and the first target
		// from it.
		this.areaX = areaX;
		this.areaY = areaY;
		this.areaW = areaW;
		this.areaH = areaH;
		spawn();
	}

	/**
	 * Reads record bytes type*12 + 0, 1, 2, 3, 4, 5, 6, 9 and 10. Bytes 2, 3, 9 and 10 are read
	 * unsigned and the rest signed. A positive byte 0 enables fleeing. Speeds scale by 12288/100,
	 * so a byte of 50 gives 6144, which is six pixels in fixed point.
	 */
	private void loadStats(int type) {
		if (stats[type * 12] > 0) {
			canFlee = true;
		} else {
			canFlee = false;
		}

		fleeRange = stats[type * 12 + 1] * 12;
		proximityWeight = stats[type * 12 + 2] & 255;
		motionWeight = stats[type * 12 + 3] & 255;
		walkSpeed = (stats[type * 12 + 4]) * 12288 / 100;
		runSpeed = (stats[type * 12 + 5]) * 12288 / 100;
		fleeTime = stats[type * 12 + 6] * 1000;
		photoValue = (stats[type * 12 + 9] & 255) * 5;
		zigzagPeriod = (stats[type * 12 + 10] & 255) * 10;
		// Types 18 and up use their type minus 9. Lower types share a sprite in pairs, so 6 and 7
		// both map to 3. Type 20 maps to 11, giving base id 2*11+40 = 62.
		int spriteType = type;
		if (type >= 18) {
			spriteType -= 9;
		} else {
			spriteType >>= 1;
		}

		frameCount = SpongeBob.getFrameCount((spriteType << 1) + 40);
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	/**
	 * Whole pixels, with the 10 fraction bits dropped.
	 */
	public final int getPixelY() {
		return posY >> 10;
	}

	public final int getPixelX() {
		return posX >> 10;
	}

	public final void setSelfIndex(int selfIndex) {
		this.selfIndex = selfIndex;
	}

	/**
	 * posY raised by half the sprite height and still in fixed point, so callers shift it right by
	 * 10.
	 */
	public final int getFootY() {
		return posY - (height >> 1 << 10);
	}

	/**
	 * True when this creature's centre x and raised y fall strictly inside the box of a listed
	 * drawable at the same pixel Y or lower. A -1 entry ends the overlapSlots list, and a stopped
	 * creature always counts as overlapping. update starts fleeing only when this is false.
	 */
	public final boolean isOverlapping() {
		if (GameLevel.drawables == null || GameLevel.overlapSlots == null) {
			return false;
		}
		if (stopped) {
			return true;
		}
		int x = getPixelX();
		int footY = getFootY() >> 10;

		int i;
		int otherWidth;
		int otherHeight;
		int left;
		for (i = 0; i < GameLevel.overlapSlots.length && GameLevel.overlapSlots[i] != -1; ++i) {
			if (getPixelY() <= GameLevel.drawables[GameLevel.overlapSlots[i]].getPixelY()) {
				otherWidth = GameLevel.drawables[GameLevel.overlapSlots[i]].getWidth();
				otherHeight = GameLevel.drawables[GameLevel.overlapSlots[i]].getHeight();
				// Boxes of other drawables are centred on their x and reach height pixels up from
				// their y.
				left = GameLevel.drawables[GameLevel.overlapSlots[i]].getPixelX() - (otherWidth >> 1);
				int top = GameLevel.drawables[GameLevel.overlapSlots[i]].getPixelY() - otherHeight;
				if (x > left && x < left + otherWidth && footY > top && footY < top + otherHeight) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Converts the fixed-point base position to screen space, shifting it by one world width near
	 * the wrap seam so that a creature just across the seam appears on the visible side. Frame
	 * index 0 or 9 draws frame 0 plainly and 4 takes the flipped branch. Any other value draws
	 * nothing.
	 */
	public final void draw(Graphics g, int cameraX, int cameraY, int baseX, int baseY, int frameIndex, int phase, int centerX, int centerY) {
		int worldX = baseX >> 10;
		// With worldWidth 1000, screen width 176 and cameraX 900, a creature at x 50 with width 20
		// gives 40 < 76. It is therefore placed at 1050, which is screen x 150.
		if (cameraX + GameMIDlet.screenWidth - worldWidth > worldX - (width >> 1)) {
			worldX += worldWidth;
		}

		if (cameraX + worldWidth < worldX + (width >> 1)) {
			worldX -= worldWidth;
		}

		int screenX = worldX - cameraX;
		int screenY = (baseY >> 10) - cameraY;

		screenX += centerX;
		screenY += centerY;
		int left = screenX - width >> 1;
		int top = screenY - height >> 1;
		if (left + width > 0 && left < GameMIDlet.screenWidth) {
			if (top + height > 0 && top < GameMIDlet.screenHeight) {
				switch (frameIndex) {
				case 0:
					this.drawSprite(g, screenX, screenY, 0, false);
					break;
				case 4:
					this.drawSprite(g, screenX, screenY, 0, true);
					break;
				case 9:
					this.drawSprite(g, screenX, screenY, 0, false);
				}

			}
		}
	}

	// frame images are keyed by base id, 1111 per frame and 69096 per variant; +3141591 holds the frame's x offsets
	private void drawSprite(Graphics g, int x, int y, int frameIndex, boolean flipped) {
		// Same sprite mapping as loadStats, with the low bit of the lower types chosen as the
		// variant.
		int spriteType = typeIndex;
		int variant = 0;
		if (spriteType >= 18) {
			spriteType -= 9;
		} else {
			variant = spriteType & 1;
			spriteType >>= 1;
		}

		int baseId = (spriteType << 1) + 40;
		SpongeBob.getResource(baseId);
		int frames = frameCount;
		// With no Graphics only the size is measured. Width comes from frame 0, and height comes
		// from frame 1 when there are more than three frames, otherwise from frame 0.
		if (g == null) {
			if (frames > 3) {
				Image second = (Image) SpongeBob.getResource(baseId + SpongeBob.FRAME_STEP + SpongeBob.VARIANT_STEP * variant);
				width = ((Image) SpongeBob.getResource(baseId + SpongeBob.VARIANT_STEP * variant)).getWidth();
				height = second.getHeight();
				return;
			}
			Image first = (Image) SpongeBob.getResource(baseId + SpongeBob.VARIANT_STEP * variant);
			width = first.getWidth();
			height = first.getHeight();
			return;
		}

		// The flipped branch counts frames from the end, with back set to 3, 2 or 1. With 6
		// frames, frameIndex 0 draws frame 3.
		if (flipped) {
			int back;
			if (frames > 3) {
				back = 3;
			} else if (frames > 2) {
				back = 2;
			} else {
				back = 1;
			}

			// The frame's stored x offset is added.
			g.drawImage(
				(Image) SpongeBob.getResource(baseId + SpongeBob.FRAME_STEP * (frames - back - frameIndex) + SpongeBob.VARIANT_STEP * variant),
				x + ((int[]) SpongeBob.getResource(
					baseId + SpongeBob.FRAME_STEP * (frames - back - frameIndex)
						+ SpongeBob.VARIANT_STEP * variant + SpongeBob.OFFSET_STEP))[0],
				y,
				Graphics.BOTTOM | Graphics.LEFT);
			return;
		}

		// The anchor is bottom-left, so y is the sprite's bottom edge.
		g.drawImage(
			(Image) SpongeBob.getResource(baseId + SpongeBob.FRAME_STEP * frameIndex + SpongeBob.VARIANT_STEP * variant),
			x + ((int[]) SpongeBob.getResource(
				baseId + SpongeBob.FRAME_STEP * frameIndex
					+ SpongeBob.VARIANT_STEP * variant + SpongeBob.OFFSET_STEP))[0],
			y,
			Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Always true, so other creatures treat this one as an obstacle in isBlocked.
	 */
	public final boolean isBlocking() {
		return true;
	}

	/**
	 * Scans outward from selfIndex in both directions at once. A blocking entry at a lower index
	 * counts when the move carries this creature from below that entry's Y to at or above it;
	 * entries at higher indices are checked for the reverse crossing. If the horizontal extents,
	 * widened by a pixel, also touch, the move is blocked. The scan goes on only while a side
	 * meets a non-blocking entry or a crossing one. State 2 is never blocked.
	 */
	private boolean isBlocked(int x, int y) {
		if (GameLevel.drawables == null) {
			return false;
		} else if (this.state == 2) {
			return false;
		} else {
			int halfWidth = this.width >> 1;
			int pixelY = this.getPixelY();
			int pixelX = x >> 10;
			int nextPixelY = y >> 10;
			int above;
			int below = above = this.selfIndex;
			boolean contact;

			do {
				contact = false;
				--below;
				++above;
				if (below > -1) {
					if (GameLevel.drawables[below].isBlocking()) {
						int otherX = GameLevel.drawables[below].getPixelX();
						int otherY = GameLevel.drawables[below].getPixelY();
						int otherHalf = GameLevel.drawables[below].getWidth() >> 1;
						if (pixelY - 1 >= otherY && nextPixelY - 1 <= otherY) {
							contact = true;
							if (pixelX + halfWidth + 1 >= otherX - otherHalf && pixelX - halfWidth - 1 <= otherX + otherHalf) {
								return true;
							}
						}
					} else {
						contact = true;
					}
				}

				if (above < GameLevel.drawables.length) {
					if (GameLevel.drawables[above].isBlocking()) {
						int otherX = GameLevel.drawables[above].getPixelX();
						int otherY = GameLevel.drawables[above].getPixelY();
						int otherHalf = GameLevel.drawables[above].getWidth() >> 1;
						if (pixelY + 1 <= otherY && nextPixelY + 1 >= otherY) {
							contact = true;
							if (pixelX + halfWidth + 1 >= otherX - otherHalf && pixelX - halfWidth - 1 <= otherX + otherHalf) {
								return true;
							}
						}
					} else {
						contact = true;
					}
				}

				if (below <= -1 && above >= GameLevel.drawables.length) {
					return false;
				}
			} while (contact);

			return false;
		}
	}

	/**
	 * Picks a random point on the top, bottom, left or right edge (side 0 to 3) and aims the
	 * velocity straight at it, leaving update to clamp the speed. The top edge keeps 5 pixels from
	 * each corner unless the area is narrower than 10.
	 */
	private void pickTarget() {
		int side = SpongeBob.randomRange(0, 4);
		int right = this.areaX + this.areaW;
		int bottom = this.areaY + this.areaH;
		int margin;
		if (side == 0) {
			margin = 5;
			if (5 > this.areaW >> 1) {
				margin = 0;
			}

			this.targetX = SpongeBob.randomRange(this.areaX + margin, right - margin + 1);
			this.targetY = this.areaY;
		} else if (side == 1) {
			this.targetX = SpongeBob.randomRange(this.areaX, right + 1);
			this.targetY = this.areaY + this.areaH;
		} else if (side == 2) {
			this.targetX = this.areaX;
			this.targetY = SpongeBob.randomRange(this.areaY, bottom + 1);
		} else {
			this.targetX = this.areaX + this.areaW;
			this.targetY = SpongeBob.randomRange(this.areaY, bottom + 1);
		}

		this.velX = (this.targetX << 10) - this.posX;
		this.velY = (this.targetY << 10) - this.posY;
		// During spawn the state is still -1, so the first target does not hold the creature still
		// for a tick.
		if (this.state != -1) {
			this.repath = true;
		}

	}

	/**
	 * Does nothing for types whose stat byte 0 is not positive, and neither restarts a run nor
	 * interrupts a pause.
	 */
	public final void startFlee() {
		if (!canFlee) {
			return;
		}
		if (this.state != 2 && this.state != 0) {
			this.setState(2);
		}
	}

	/**
	 * Frame 9 while paused takes priority, then 4 while moving right, otherwise 0. The chosen
	 * index is stored in frame.
	 */
	public final void drawAt(Graphics g, int x, int y, boolean state) {
		if (!this.active) {
			return;
		}
		int frameIndex = 0;
		if (this.velX > 0) {
			frameIndex = 4;
		}
		if (this.state == 0) {
			frameIndex = 9;
		}
		this.frame = frameIndex;
		this.draw(g, x, y, this.posX, this.posY, frameIndex, 0, 0, 0);

	}

	/**
	 * Bounds are strict, so a point exactly on an edge counts as outside. Because targets lie on
	 * the edges, reaching one triggers the out-of-area handling in update.
	 */
	public final boolean isInsideArea() {
		int x = this.nextX >> 10;
		int y = this.nextY >> 10;
		if (y > this.areaY && y < this.areaY + this.areaH && x > this.areaX && x < this.areaX + this.areaW) {
			return true;
		}
		return false;
	}

	/**
	 * prevState is captured first. Every change rearms the pause length and think delay, and
	 * clears the run timer, stopped and repath, before any state-specific setup.
	 */
	public final void setState(int s) {
		this.prevState = this.state;
		this.idleTimer = 3000;
		this.thinkTimer = 1000;
		this.stateTimer = 0;
		this.stopped = false;
		this.repath = false;
		switch (s) {
		case 1:
			// phase is reset only when leaving a pause.
			if (this.prevState == 0) {
				this.phase = 0;
			}
			this.pickTarget();
			break;
		case 2:
			this.stateTimer = this.fleeTime;
			break;
		}
		this.state = s;
	}

	/**
	 * Per-tick step with player coordinates in pixels. It counts down the run, rolls for fleeing
	 * and clamps the speed. It then either ticks the pause or moves, checking blocking and the
	 * area before committing the move.
	 */
	public final void update(int dt, int worldOffsetX, int worldOffsetY, int playerX, int playerY) {
		if (!this.active || this.state == -1) {
			return;
		}
		if (this.state == 2 && this.stateTimer > 0) {
			this.stateTimer -= dt;
		} else if (this.state == 2) {
			this.setState(1);
		}
		if (this.state != 2 && this.state != 0) {
			this.thinkTimer -= dt;
		}
		if (this.thinkTimer < 0 && this.state != 0 && this.state != 2) {
			int playerFixedX = playerX << 10;
			int deltaX;
			// Takes the horizontal gap the short way round the wrapping world. With worldWidth
			// 1000, a creature at 10 and the player at 990 give a raw gap of -980, below -500, so
			// the gap is measured against -10 and becomes 20.
			if (this.posX - playerFixedX < -(this.worldWidth << 9)) {
				deltaX = this.posX - (playerFixedX - (this.worldWidth << 10));
			} else if (this.posX - playerFixedX > this.worldWidth << 9) {
				deltaX = this.posX - (playerFixedX + (this.worldWidth << 10));
			} else {
				deltaX = this.posX - playerFixedX;
			}
			int normDist = SpongeBob.distance(deltaX >> 10, (this.getFootY() >> 10) - playerY);
			int chance = 0;
			int moveX;
			// Within fleeRange the chance rises linearly as the player nears. With fleeRange 120
			// at distance 60 it is 50, and proximityWeight 80 cuts it to 40.
			if (normDist < this.fleeRange) {
				chance = (this.fleeRange - normDist) * 100 / this.fleeRange;
				chance = chance * this.proximityWeight / 100;
			}
			int moveSpeed;
			// Player movement since the last roll, also wrapped the short way.
			if ((moveX = playerX - this.lastX) < -(this.worldWidth >> 1)) {
				moveX = playerX - (this.lastX - this.worldWidth);
			} else if (moveX > this.worldWidth >> 1) {
				moveX = playerX - (this.lastX + this.worldWidth);
			}
			moveSpeed = playerY - this.lastY;
			// Player movement as a percentage of a reference distance that grows with the time
			// since the last roll. A player standing still makes the chance 0.
			moveSpeed = SpongeBob.distance(moveX, moveSpeed) * 100
					/ SpongeBob.distance(60 * (1000 - this.thinkTimer) >> 10, 60 * (1000 - this.thinkTimer) >> 10);
			chance = chance * (moveSpeed * this.motionWeight / 100) / 100;
			// No flee starts while the creature overlaps a drawable in front of it or is stopped.
			if (Math.abs(GameLevel.rng.nextInt()) % 100 < chance && !this.isOverlapping()) {
				this.startFlee();
			}
			this.lastX = playerX;
			this.lastY = playerY;
			this.thinkTimer = 1000;
		}
		if (this.state != 0) {
			// Scales velocity down to walkSpeed, or to runSpeed while a run is timing, keeping its
			// direction; the factor is in 1024ths. If distance returns 30720 for (30720, 0) and
			// walkSpeed is 6144, the factor is 204 and velX becomes 6120.
			int speed = SpongeBob.distance(this.velX, this.velY);
			int maxSpeed = this.walkSpeed;
			if (this.stateTimer > 0 && this.state == 2) {
				maxSpeed = this.runSpeed;
			}
			if (speed > maxSpeed) {
				int clamped = maxSpeed << 10;
				maxSpeed = clamped / speed;
				this.velX = this.velX * maxSpeed >> 10;
				this.velY = this.velY * maxSpeed >> 10;
			}
		}
		// A pause lasts idleTimer. It then goes back to running if it interrupted state 2, and
		// otherwise wanders toward a new target.
		if (this.state == 0) {
			if (this.idleTimer > 0) {
				this.idleTimer -= dt;
			} else if (this.prevState == 2) {
				this.setState(2);
			} else {
				this.setState(1);
			}
		} else {
			boolean blocked = false;
			boolean leftArea = false;
			if (this.state != 2) {
				// Wandering adds half the velocity turned sideways, with its sign flipped each
				// time zigzagFlipped toggles, which produces a zigzag. Fleeing runs straight. One step
				// is velocity * dt / 64.
				if (this.zigzagFlipped) {
					this.nextX = this.posX + (this.velX * dt >> 6) + (this.velY * dt >> 7);
					this.nextY = this.posY + (this.velY * dt >> 6) - (this.velX * dt >> 7);
				} else {
					this.nextX = this.posX + (this.velX * dt >> 6) - (this.velY * dt >> 7);
					this.nextY = this.posY + (this.velY * dt >> 6) + (this.velX * dt >> 7);
				}
			} else {
				this.nextX = this.posX + (this.velX * dt >> 6);
				this.nextY = this.posY + (this.velY * dt >> 6);
			}

			// When blocked, a creature clear of the top and bottom edges with mostly sideways
			// motion (|velX| at least 3/8 of |velY|) reverses vertically and tries again.
			// Otherwise, or if still blocked, a new target is drawn. Either way the position is
			// not committed this tick.
			if (this.isBlocked(this.nextX, this.nextY)) {
				blocked = true;
				if (this.posY >> 10 >= this.areaY + 1 && this.posY >> 10 <= this.areaY + this.areaH - 1) {
					if (Math.abs(this.velX) >= (Math.abs(this.velY) >> 2) + (Math.abs(this.velY) >> 3)) {
						this.velY = -this.velY;
						this.nextX = this.posX + (this.velX * dt >> 6);
						this.nextY = this.posY + (this.velY * dt >> 6);
						if (this.isBlocked(this.nextX, this.nextY)) {
							this.pickTarget();
						}
					} else {
						this.pickTarget();
					}
				} else {
					this.pickTarget();
				}
			}
			// Leaving the area picks a new target while running. Otherwise a roll over 25 wanders
			// to a new target and lower rolls pause.
			if (!this.isInsideArea()) {
				leftArea = true;
				int roll = SpongeBob.randomRange(0, 101);
				if (this.state == 2) {
					this.pickTarget();
				} else if (roll > 25) {
					this.setState(1);
				} else {
					this.setState(0);
				}
			}
			// Any one of these flags holds the creature in place for this tick.
			if (!this.repath && !blocked && !leftArea && !this.stopped) {
				this.posX = this.nextX;
				this.posY = this.nextY;
			}
			this.repath = false;
			// Wraps x back into 0 to worldWidth, in fixed point.
			if (this.posX < 0) {
				this.posX += this.worldWidth << 10;
			} else if (this.posX >= this.worldWidth << 10) {
				this.posX -= this.worldWidth << 10;
			}

		}
		// The zigzag side flips every zigzagPeriod (the stat byte times 10), while state 0 keeps its
		// side.
		this.zigzagTimer -= dt;
		if (this.zigzagTimer < 0) {
			if (this.state == 0) {
			} else if (this.zigzagFlipped) {
				this.zigzagFlipped = false;
			} else {
				this.zigzagFlipped = true;
			}
			this.zigzagTimer = this.zigzagPeriod;
		}
	}

	/**
	 * Places the creature at a random pixel point at least 2 pixels inside the area, starts
	 * wandering, and wraps x the same way update does.
	 */
	private void spawn() {
		this.active = true;
		this.posX = SpongeBob.randomRange(this.areaX + 2, this.areaX + this.areaW - 2) << 10;
		this.posY = SpongeBob.randomRange(this.areaY + 2, this.areaY + this.areaH - 2) << 10;
		this.setState(1);
		this.repath = false;
		if (this.posX < 0) {
			this.posX += this.worldWidth << 10;
		} else if (this.posX >= this.worldWidth << 10) {
			this.posX -= this.worldWidth << 10;
		}

		GameLevel.rng.nextInt();
		// Overrides the timers that setState armed. A zigzagTimer of 0 makes the first update with
		// positive dt flip the zigzag side.
		this.thinkTimer = 1000;
		this.stateTimer = 0;
		this.zigzagTimer = 0;
	}

	public final int getY() {
		return this.getPixelY();
	}

	private int fleeRange;
	public int photoValue;
	private int proximityWeight;
	private int motionWeight;
	private int walkSpeed;
	private int runSpeed;
	private int fleeTime;
	private int zigzagPeriod;

	private boolean canFlee;
}
