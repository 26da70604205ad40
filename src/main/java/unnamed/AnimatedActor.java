/*
 * Holds one animated game object: an enemy, projectile, effect or flyer with positions in 16.16
 * fixed point, a frame range inside a shared sprite sheet, and per-state AI. The String
 * constructor builds a template by loading the "<name>.s" data file and its images, and setup
 * copies that template's shared arrays into a pooled instance and picks its frame ranges. Each
 * game step the caller runs tick for animation and hit-stun timing, then either updateAi, which
 * picks a behaviour from state and usually ends in updatePhysics, or updateMotion for the flying
 * states. updateScreenPosition or updateProjectedPosition then turns the fixed-point position into
 * screen pixels.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class AnimatedActor {
    public int state;
    /**
     * World position in 16.16 fixed point: the integer pixel is in the upper 16 bits, so
     * setPosition shifts by 16 and roundFixed shifts back. posZ is height, zero on the ground and
     * negative in the air.
     */
    public int posX, posY, posZ;
    /**
     * Centre of the circular path used by the orbiting flyer states, also in 16.16 fixed point.
     */
    public int originX, originY;
    /**
     * Position before the latest integration step; updatePhysics puts posX back to prevX when the
     * actor would cross a horizontal screen limit.
     */
    public int prevX, prevY, prevZ;
    public int velX, velY, velZ;
    /**
     * Pixel position worked out by updateScreenPosition or updateProjectedPosition; updatePhysics
     * and the AI routines read the value from the last such call.
     */
    public int screenX, screenY;
    public int group;
    public int spawnX, spawnY;
    public int moveSpeed, spread;
    public int phaseIndex;
    public int health;
    /**
     * range keeps the third argument of setSpawn, and limit keeps its direction argument.
     */
    public int range, limit;
    public int distanceX, distanceY;
    /**
     * Read by no method shown in this class.
     */
    public boolean invulnerable;
    public AnimatedActor linkedSprite;
    /**
     * Movement pattern for flyer state 28 (1 to 4), chosen by updatePose and followed by
     * updateMotion.
     */
    public int pose = 1;
    // Sprite4 and array references (shared across instances)
    public Sprite4[] frames;
    /**
     * Per-frame boxes in pixels. Format 1 stores 12 bytes per frame: 8 read from the file and 4
     * mirrored values. Format 2 stores 4 bytes read from the file.
     */
    public byte[][] hitBoxes;
    /**
     * Per-frame horizontal anchor: index 0 is used when facing right and index 1 when facing left.
     */
    public byte[][] anchors;
    // Animation state
    public int specialFrames;
    /**
     * Each Start/Count pair is a frame range in frames, given to setup and made current by
     * setAnimation.
     */
    public int idleStart, idleCount;
    public int walkStart, walkCount;
    public int attackStart, attackCount;
    public int hitStart, hitCount;
    public int jumpStart, jumpCount;
    public int fallStart, fallCount;
    public int landStart, landCount;
    public int deathStart, deathCount;
    public int crouchStart, crouchCount;
    public int stunStart, stunCount;
    public int koStart, koCount;
    public int specialStart, specialCount;
    /**
     * Frame range of the running animation; the current frame is animStart + animOffset.
     */
    public int animStart;
    public int animLength;
    /**
     * Subtracted from the frame index only when indexing anchors, so anchors can start later in
     * the sheet than frames.
     */
    public int frameBase;
    public int maxHealth;
    public int animOffset;
    /**
     * frameTimer counts down once per tick call; when it reaches zero the frame advances and
     * frameTimer reloads, usually from frameDelay.
     */
    public int frameDelay;
    public int frameTimer;
    /**
     * Positive values count down to removal of the actor in tick, and negative values count up to
     * zero with no other effect.
     */
    public int hitStun;
    /**
     * Step counter shared by several behaviours: tick cycles it 0 to 3 after animations 2, 3, 4
     * and 7, and charge, sneakAi and idleAi use it as a call counter.
     */
    public int phase;
    public int damageFlash;
    /**
     * Stun build-up: each stun animation adds 10, updateAi removes 1 per call, and animation 11
     * ends once it is back at 0.
     */
    public int cooldown;
    public int actionCounter;
    /**
     * Countdown to the next shot for flyers, or to the end of floating state 23.
     */
    public int timer;
    public int animId;
    public boolean facingRight;
    /**
     * Shared scene object that supplies templates and receives attack and shot callbacks; setup,
     * tick and updateMotion dereference it.
     */
    public static GameScene game;
    /**
     * aiMode is 0 to stand, 1 to retreat and 2 to approach; comboStep is the row read from the
     * level's pattern tables.
     */
    private int aiMode, comboStep;

    public AnimatedActor() {}

    /**
     * Rounds a 16.16 value to the nearest pixel, with halves going away from zero: 1.5 (98304)
     * becomes (98304 + 32768) >> 16 = 2, and -1.5 becomes -131072 >> 16 = -2.
     */
    public static int roundFixed(int val) {
        if (val < 0) {
            return (val - 32768) >> 16;
        } else {
            return (val + 32768) >> 16;
        }
    }

    /**
     * Takes whole pixels and stores them as 16.16 values. The screen update reads anchors and
     * frames, so setup or the loading constructor must have run first.
     */
    public void setPosition(int x, int y, int z) {
        posX = x << 16;
        posY = y << 16;
        posZ = z << 16;
        updateScreenPosition();
    }

    /**
     * Same as setPosition, but projects with perspective around the screen centre instead of using
     * the side-scrolling camera.
     */
    public void setPositionProjected(int x, int y, int z) {
        posX = x << 16;
        posY = y << 16;
        posZ = z << 16;
        updateProjectedPosition();
    }

    /**
     * Uses the anchor for the current facing, so a flipped sprite keeps the same point at posX,
     * and subtracts the camera scroll.
     */
    public void updateScreenPosition() {
        if (facingRight) {
            screenX = roundFixed(posX) - anchors[(animStart + animOffset) - frameBase][0] - GameScene.cameraX;
        } else {
            screenX = roundFixed(posX) - anchors[(animStart + animOffset) - frameBase][1] - GameScene.cameraX;
        }
        // posZ is zero on the ground and negative in the air, so adding it raises the sprite.
        // The sprite's bottom edge sits at posY.
        screenY = (roundFixed(posY) + GameScene.screenOffsetY) - currentHeight() + roundFixed(posZ);
    }

    /**
     * Scales x and y by (160 - z/2) / 160, so higher z moves a point toward the centre and
     * horizon. Example: x = 100 and z = 64 give 100 * 128 / 160 = 80 pixels right of screen
     * centre; at z = 320 the scale is zero.
     */
    public void updateProjectedPosition() {
        screenX = (roundFixed(posX) * (160 - (roundFixed(posZ) / 2))) / 160 + GameScene.screenWidth / 2;
        screenY = (roundFixed(posY) * (160 - (roundFixed(posZ) / 2))) / 160 + GameScene.horizonY;
    }

    /**
     * Advances animation frame, handles hit stun.
     * Returns true if still active, false if dead/done.
     */
    public boolean tick() {
        // The frame holds while the pre-decremented timer is still positive; with frameTimer = 3
        // the frame changes on the third call.
        if (--frameTimer > 0) {
            // no frame change
        } else {
            if (animId == 8) {
                // Crouch frames (animation 8) last two ticks longer than the base delay.
                frameTimer = frameDelay + 2;
            } else if ((state == 17) && (animOffset == 2)) {
                // On its third frame, state 17 holds for eight times the delay and starts a
                // horizontal push in its facing direction.
                frameTimer = frameDelay << 3;
                if (facingRight) {
                    velX = GameScreen3.identity(16 << 16);
                } else {
                    velX = -GameScreen3.identity(16 << 16);
                }
            } else {
                frameTimer = frameDelay;
            }
            // End of the frame range: states 14 to 16 fall back to state 0, state 17 tells the
            // scene, and other states move between animations by animId.
            if (++animOffset >= animLength) {
                if ((state == 14) || (state == 15)) {
                    state = 0;
                    animOffset = 0;
                } else if (state == 16) {
                    animOffset = 0;
                    state = 0;
                } else if (state == 17) {
                    animOffset = 0;
                    GameScene.onEffectEnd(this);
                } else {
                    // Animations 2, 3, 4 and 7 go back to idle and move phase round 1, 2, 3, 0,
                    // which is how guardAi and flankAi chain their follow-up moves. Animation 6
                    // goes on to 5, animations 8 and 9 go back to idle, animation 13 reports the
                    // finished attack first, and any other animation loops.
                    if ((animId != 2) && (animId != 3) && (animId != 4) && (animId != 7)) {
                        if (animId == 6) {
                            setAnimation(5);
                        } else if ((animId != 9) && (animId != 8)) {
                            if (animId == 13) {
                                game.finishAttack(this);
                                setAnimation(0);
                            }
                        } else {
                            setAnimation(0);
                        }
                    } else {
                        setAnimation(0);
                        phase++;
                        if (phase == 4) {
                            phase = 0;
                        }
                    }
                    // setAnimation(0) leaves animOffset alone, so the offset is cleared here for
                    // every branch.
                    animOffset = 0;
                }
            }
        }

        // When hitStun counts down to zero, an actor in state 1 makes tick return false; any other
        // actor is removed from the scene and tick still returns true.
        if (hitStun > 0) {
            if (--hitStun == 0) {
                if (state == 1) {
                    return false;
                }
                GameScene.removeActor(this);
            }
            return true;
        }
        if (hitStun < 0) {
            hitStun++;
        }
        return true;
    }

    /**
     * Animation step for effect-like states without AI. States 29, 30 and 36 play once and go to
     * state 0, while state 23 sinks on each frame change until timer runs out.
     */
    public void updateFloating() {
        if (--frameTimer <= 0) {
            frameTimer = frameDelay;
            if (++animOffset >= animLength) {
                animOffset = 0;
                if ((state == 29) || (state == 30) || (state == 36)) {
                    state = 0;
                    animOffset = 0;
                }
            }
            if (state == 23) {
                posY += GameScreen3.identity(25 << 16);
            }
        }
        if (state == 23) {
            // timer must start positive for state 23 to end, because the check only fires when
            // timer hits exactly zero.
            timer--;
            if (timer == 0) {
                state = 0;
            }
        }
    }

    /**
     * Sets up a pooled actor from the template loaded for stateId: it shares that template's
     * frames, boxes and anchors, takes the twelve frame ranges from the arguments, clears motion,
     * combo and timers, and starts the idle animation.
     */
    public void setup(int stateId, int idleS, int idleC,
            int walkS, int walkC, int atkS, int atkC,
            int hitS, int hitC, int jumpS, int jumpC,
            int fallS, int fallC, int landS, int landC,
            int deathS, int deathC, int crouchS, int crouchC,
            int stunS, int stunC, int koS, int koC,
            int specS, int specC, int delay) {
        state = stateId;
        AnimatedActor template = game.getTemplate(stateId);
        frames = template.frames;
        hitBoxes = template.hitBoxes;
        anchors = template.anchors;
        specialFrames = template.specialFrames;
        idleStart = idleS;
        idleCount = idleC;
        walkStart = walkS;
        walkCount = walkC;
        attackStart = atkS;
        attackCount = atkC;
        hitStart = hitS;
        hitCount = hitC;
        jumpStart = jumpS;
        jumpCount = jumpC;
        fallStart = fallS;
        fallCount = fallC;
        landStart = landS;
        landCount = landC;
        deathStart = deathS;
        deathCount = deathC;
        crouchStart = crouchS;
        crouchCount = crouchC;
        stunStart = stunS;
        stunCount = stunC;
        koStart = koS;
        koCount = koC;
        specialStart = specS;
        specialCount = specC;
        animOffset = 0;
        frameTimer = delay;
        frameDelay = delay;
        damageFlash = 0;
        phase = 0;
        velX = velY = velZ = 0;
        cooldown = 0;
        comboStep = 0;
        timer = 0;
        setAnimation(0);
    }

    /**
     * Drops the shared array references. Any draw or position update needs setup again before it
     * can run.
     */
    public void release() {
        state = 0;
        frames = null;
        hitBoxes = null;
        anchors = null;
    }

    /**
     * Makes animId current and points animStart and animLength at its range. Most cases also
     * restart at frame 0 with a longer first frame: frameDelay + 1 lasts one tick longer than
     * later frames, which tick reloads with frameDelay. Animation 11 has no case and keeps the
     * previous frame range.
     */
    public void setAnimation(int animId) {
        this.animId = animId;

        switch (animId) {
            case 0:
                animStart = idleStart;
                animLength = idleCount;
                break;

            case 1:
                animStart = walkStart;
                animLength = walkCount;
                break;

            case 2:
                animStart = attackStart;
                animLength = attackCount;
                // Clearing actionCounter here lets guardAi and flankAi wait a set number of calls
                // after this animation before they act.
                frameTimer = frameDelay + 1;
                animOffset = 0;
                actionCounter = 0;
                break;

            case 3:
                animStart = hitStart;
                animLength = hitCount;
                frameTimer = frameDelay + 1;
                animOffset = 0;
                actionCounter = 0;
                break;

            case 4:
                animStart = jumpStart;
                animLength = jumpCount;
                frameTimer = frameDelay + 1;
                animOffset = 0;
                actionCounter = 0;
                break;

            case 5:
                animStart = fallStart;
                animLength = fallCount;
                frameTimer = frameDelay;
                animOffset = 0;
                break;

            case 6:
                animStart = landStart;
                animLength = landCount;
                frameTimer = frameDelay + 1;
                animOffset = 0;
                break;

            case 7:
                animStart = deathStart;
                animLength = deathCount;
                frameTimer = frameDelay + 1;
                animOffset = 0;
                actionCounter = 0;
                break;

            case 8:
                animStart = crouchStart;
                animLength = crouchCount;
                frameTimer = frameDelay + 3;
                animOffset = 0;
                break;

            case 9:
                animStart = stunStart;
                animLength = stunCount;
                frameTimer = frameDelay + 2;
                animOffset = 0;
                // Stuns stack: from cooldown 0, three quick stuns reach 30, and the fourth makes
                // 40, which is over 30 and turns the stun into a knock-down.
                cooldown += 10;
                if (cooldown > 30) {
                    setAnimation(10);
                }
                break;

            // Knock-down: pushes the actor away from its facing direction and upward, and resets
            // combo progress and stun build-up. posZ is moved at once so the actor is already
            // airborne and updatePhysics applies gravity on the next step.
            case 10:
                phase = 0;
                actionCounter = 0;
                animStart = koStart;
                animLength = koCount;
                frameTimer = frameDelay;
                animOffset = 0;
                cooldown = 30;
                if (facingRight) {
                    velX = -GameScreen3.identity(6 << 16);
                } else {
                    velX = GameScreen3.identity(6 << 16);
                }
                velY = 0;
                velZ = -GameScreen3.identity(12 << 16);
                posZ += velZ;
                if (state == 1) {
                    GameScreen3.ignore(200);
                }
                break;

            case 12:
                // Animation 12 only starts the 20-step countdown in tick that removes the actor;
                // its frame range stays as before.
                hitStun = 20;
                break;

            // Reuses the death frames, with a slower first frame, as a one-shot action; when it
            // ends tick calls game.finishAttack.
            case 13:
                animStart = deathStart;
                animLength = deathCount;
                frameTimer = frameDelay + 4;
                animOffset = 0;
                break;

            // The special range starts at offset 0 but keeps the current frameTimer.
            case 14:
                animStart = specialStart;
                animLength = specialCount;
                animOffset = 0;
                break;
        }
    }

    /**
     * group takes the same value as spawnX; updatePhysics checks it for zero to decide whether a
     * knocked-down actor stays down. moveSpeed goes through GameScreen3.identity and spread keeps
     * the raw speed.
     */
    public void setSpawn(int bId, int screenId, int speed, int range, int direction) {
        spawnX = bId;
        this.group = bId;
        spawnY = screenId;
        moveSpeed = GameScreen3.identity(speed);
        spread = speed;
        this.range = range;
        this.limit = direction;
    }

    /**
     * Runs once per step for enemy states. cooldown drains even while stunned, knocked down,
     * attacking or in animation 13, and only free animations reach the state's behaviour.
     * Knocked-down animations 10 and 11 still run physics so the actor finishes its fall.
     */
    public void updateAi(AnimatedActor target) {
        if (cooldown > 0) {
            cooldown--;
        }
        if (animId == 9) {
            return;
        }
        if (animId == 10) {
            updatePhysics(target);
            return;
        }
        if (animId == 11) {
            updatePhysics(target);
            return;
        }
        if ((animId == 12) || (animId == 2) || (animId == 3) ||
                (animId == 4) || (animId == 13)) {
            return;
        }
        switch (state) {
            case 2:
                chaseAi(target);
                break;

            case 3:
                patrolAi(target);
                break;

            case 4:
                guardAi(target);
                break;

            case 5:
                flankAi(target);
                break;

            case 6:
                dashAi(target);
                break;

            case 7:
                swoopAi(target);
                break;

            case 8:
                circleAi(target);
                break;

            case 9:
                charge(target);
                break;

            case 10:
                sneakAi(target);
                break;

            case 11:
                idleAi(target);
                break;

            case 12:
                // State 12 takes its behaviour from the level's pattern table. When
                // GameScene.random(20) returns 0, comboStep moves to the next row, wrapping from 6
                // back to 1 and jumping back to 1 on a row whose first entry is 0. Row 0 is used
                // only until the first move.
                if (GameScene.random(20) == 0) {
                    comboStep++;
                    if (comboStep == 6) {
                        comboStep = 1;
                    } else if (GameScene.enemyPatterns[GameScene.level][comboStep][0] == 0) {
                        comboStep = 1;
                    }
                }
                int patternType = GameScene.enemyPatterns[GameScene.level][comboStep][0];
                switch (patternType) {
                    case 2:
                        chaseAi(target);
                        break;

                    case 3:
                        patrolAi(target);
                        break;

                    case 4:
                        guardAi(target);
                        break;

                    case 5:
                        flankAi(target);
                        break;

                    case 6:
                        dashAi(target);
                        break;

                    case 7:
                        swoopAi(target);
                        break;

                    case 8:
                        circleAi(target);
                        break;

                    case 9:
                        charge(target);
                        break;

                    case 10:
                        sneakAi(target);
                        break;

                    case 11:
                        idleAi(target);
                        break;
                }
                break;
        }
    }

    /**
     * Moves by velocity and applies limits. Projectiles (state 18) are only removed once more than
     * two screen widths off either side, state 17 is not limited, and other states are kept near
     * the screen, clamped to 0..maxY in depth and pulled down by gravity.
     */
    public void updatePhysics(AnimatedActor target) {
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        posX += velX;
        posY += velY;
        if (state == 18) {
            if (screenX < -GameScene.screenWidth * 2) {
                GameScene.removeProjectile(this);
            } else if (screenX > GameScene.screenWidth * 2) {
                GameScene.removeProjectile(this);
            }
        } else if (state != 17) {
            // Screen x worked out with the left-facing anchor. A move that would take it past 1.1
            // screen widths (264 for a width of 240) going right, or past -20 going left, is
            // undone while screenX from the last update was still inside.
            int rightEdge = (roundFixed(posX) - anchors[(animStart + animOffset) - frameBase][1]) - GameScene.cameraX;
            if (velX > 0) {
                if ((screenX < ((GameScene.screenWidth * 11) / 10)) &&
                        (rightEdge > ((GameScene.screenWidth * 11) / 10))) {
                    posX = prevX;
                }
            } else if ((screenX > -20) && (rightEdge < -20)) {
                posX = prevX;
            }

            if (roundFixed(posY) < 0) {
                posY = 0;
            } else if (roundFixed(posY) > GameScene.maxY) {
                posY = GameScene.maxY << 16;
            }

            // Gravity only acts in the air, so velZ does not grow while the actor stands.
            if (posZ < 0) {
                velZ += GameScene.gravity;
            }
            posZ += velZ;

            // Landing: a knock-down (animation 10) bounces once with a smaller upward speed and
            // goes to animation 11. Landing again in animation 11 starts the removal countdown for
            // group 0 and only stops movement for other groups.
            if (posZ >= 0) {
                posZ = 0;
                if (animId == 10) {
                    velZ = -GameScreen3.identity(8 << 16);
                    setAnimation(11);
                } else if (animId == 11) {
                    if (group == 0) {
                        setAnimation(12);
                    } else {
                        velX = velZ = 0;
                    }
                } else {
                    velZ = 0;
                }
            }

            // A grounded actor in animation 11 gets up once the cooldown set by the knock-down has
            // drained.
            if ((animId == 11) && (cooldown == 0)) {
                setAnimation(0);
            }
        }
    }

    /**
     * Movement for flying states, whose x is relative to screen centre. Each case sets velocity or
     * places the actor on a circle, and may fire a shot when timer drops below zero, reloading it
     * from GameScene.random(20). The position is then moved by velocity on all three axes, without
     * gravity or clamping.
     */
    public void updateMotion() {
        switch (state) {
            case 25:
                // Bounces between minus and plus half a screen width, checking the position one
                // step ahead so the actor turns before it crosses.
                if (roundFixed(posX + velX) > GameScene.screenWidth / 2) {
                    velX = -moveSpeed << 16;
                } else if (roundFixed(posX + velX) < -GameScene.screenWidth / 2) {
                    velX = moveSpeed << 16;
                }
                if (--timer < 0) {
                    timer = GameScene.random(20);
                    game.spawnShot(this, 0);
                }
                break;

            case 26:
                if (--timer < 0) {
                    timer = GameScene.random(20);
                    game.spawnShot(this, 1);
                }
                break;

            case 27:
                // Orbit: x uses the half-wave sineTable with its sign flipped for phaseIndex
                // 128..255, and y reads 64 entries ahead, giving a circle over 256 steps. Each
                // table unit adds 48 / 256 of a pixel, so a value of 256 is a 48-pixel radius.
                if (phaseIndex < 128) {
                    posX = originX + ((GameScene.sineTable[phaseIndex] << 8) * 48);
                } else {
                    posX = originX - ((GameScene.sineTable[phaseIndex - 128] << 8) * 48);
                }
                if (phaseIndex < 64) {
                    posY = originY + ((GameScene.sineTable[phaseIndex + 64] << 8) * 48);
                } else if (phaseIndex < 192) {
                    posY = originY - ((GameScene.sineTable[phaseIndex - 64] << 8) * 48);
                } else {
                    posY = originY + ((GameScene.sineTable[phaseIndex - 192] << 8) * 48);
                }
                phaseIndex += GameScreen3.identity(16);
                // phaseIndex resets to 0 instead of subtracting 256, so each circle starts again
                // from phase 0.
                if (phaseIndex >= 256) {
                    phaseIndex = 0;
                }
                if (--timer < 0) {
                    timer = GameScene.random(20);
                    game.spawnShot(this, 2);
                }
                break;

            case 28:
                // Flyer state 28 follows the pattern updatePose picked: 1 bounces vertically
                // within half the field height, 2 bounces horizontally and fires shot 0, 3 stays
                // put and fires shot 1, and 4 orbits and fires shot 2.
                switch (pose) {
                    case 1:
                        if (roundFixed(posY + velY) > GameScene.fieldHeight / 2) {
                            velY = -moveSpeed << 16;
                        } else if (roundFixed(posY + velY) < -GameScene.fieldHeight / 2) {
                            velY = moveSpeed << 16;
                        }
                        break;

                    case 2:
                        if (roundFixed(posX + velX) > GameScene.screenWidth / 2) {
                            velX = -moveSpeed << 16;
                        } else if (roundFixed(posX + velX) < -GameScene.screenWidth / 2) {
                            velX = moveSpeed << 16;
                        }
                        if (--timer < 0) {
                            timer = GameScene.random(20);
                            game.spawnShot(this, 0);
                        }
                        break;

                    case 3:
                        if (--timer < 0) {
                            timer = GameScene.random(20);
                            game.spawnShot(this, 1);
                        }
                        break;

                    case 4:
                        if (phaseIndex < 128) {
                            posX = originX + ((GameScene.sineTable[phaseIndex] << 8) * 48);
                        } else {
                            posX = originX - ((GameScene.sineTable[phaseIndex - 128] << 8) * 48);
                        }
                        if (phaseIndex < 64) {
                            posY = originY + ((GameScene.sineTable[phaseIndex + 64] << 8) * 48);
                        } else if (phaseIndex < 192) {
                            posY = originY - ((GameScene.sineTable[phaseIndex - 64] << 8) * 48);
                        } else {
                            posY = originY + ((GameScene.sineTable[phaseIndex - 192] << 8) * 48);
                        }
                        phaseIndex += GameScreen3.identity(16);
                        if (phaseIndex >= 256) {
                            phaseIndex = 0;
                        }
                        if (--timer < 0) {
                            timer = GameScene.random(20);
                            game.spawnShot(this, 2);
                        }
                        break;
                }
                break;
        }
        prevX = posX;
        prevY = posY;
        prevZ = posZ;
        posX += velX;
        posY += velY;
        posZ += velZ;
    }

    /**
     * Picks the next pattern for flyer state 28 and sets its starting velocity. The pattern table
     * is only stepped while the sprite is on the field, with screenY above 0 and its top edge
     * above fieldHeight; otherwise pattern 1 keeps it descending. The table is stepped the same
     * way as the enemy patterns in updateAi.
     */
    public void updatePose() {
        if (screenY > 0) {
            if ((screenY - frameHeight(animStart + animOffset)) < GameScene.fieldHeight) {
                comboStep++;
                if (comboStep == 6) {
                    comboStep = 1;
                } else if (GameScene.flyerPatterns[GameScene.level][comboStep][0] == 0) {
                    comboStep = 1;
                }
                pose = GameScene.flyerPatterns[GameScene.level][comboStep][0];
            } else {
                pose = 1;
            }
        } else {
            pose = 1;
        }

        switch (pose) {
            case 1:
                velX = 0;
                // Shifting by 14 instead of 16 makes the descent a quarter of the horizontal speed
                // used by pattern 2.
                velY = moveSpeed << 14;
                break;
            case 2:
                velX = moveSpeed << 16;
                velY = 0;
                break;
            case 3:
                velX = velY = 0;
                break;
            case 4:
                originX = posX - 48;
                originY = posY - (48 << 16);
                velX = velY = 0;
                phaseIndex = 0;
                break;
        }
    }

    /**
     * Absolute horizontal and depth gaps to target in whole pixels, stored in distanceX and
     * distanceY for the calling behaviour.
     */
    private void measureDistance(AnimatedActor target) {
        distanceX = roundFixed(target.posX - posX);
        distanceY = roundFixed(target.posY - posY);
        if (distanceX < 0) {
            distanceX *= -1;
        }
        if (distanceY < 0) {
            distanceY *= -1;
        }
    }

    /**
     * When GameScene.random(10) returns 0 the mode is redrawn: values above 70 stand still, 51 to
     * 70 retreat and the rest approach. Inside a 60 by 30 pixel box it may attack, and otherwise
     * moves only while at least 20 pixels away horizontally. Beyond 200 pixels it always switches
     * to approaching.
     */
    private void chaseAi(AnimatedActor target) {
        if (GameScene.random(10) == 0) {
            int r = GameScene.random(100);
            if (r > 70) {
                aiMode = 0;
            } else if (r > 50) {
                aiMode = 1;
            } else {
                aiMode = 2;
            }
        }
        if (aiMode == 2) {
            phaseIndex = GameScene.angleTo(this, target);
            GameScene.setVelocity(this, phaseIndex, moveSpeed);
            setAnimation(1);
        } else if (aiMode == 1) {
            phaseIndex = GameScene.angleTo(this, target);
            GameScene.setVelocity(this, phaseIndex, moveSpeed);
            setAnimation(1);
            // Retreat is the approach velocity negated, so the actor backs straight away from the
            // target.
            velX *= -1;
            velY *= -1;
        } else {
            // Standing keeps the last angle but sets speed zero, so updatePhysics below still
            // applies gravity and limits without horizontal drift.
            GameScene.setVelocity(this, phaseIndex, 0);
            setAnimation(0);
        }

        measureDistance(target);

        if ((distanceX < GameScreen3.identity(60)) && (distanceY < GameScreen3.identity(30))) {
            if (GameScene.random(10) == 0) {
                setAnimation(2);
            } else if (distanceX >= GameScreen3.identity(20)) {
                updatePhysics(target);
            }
        } else if (distanceX > GameScreen3.identity(200)) {
            aiMode = 2;
            updatePhysics(target);
        } else {
            updatePhysics(target);
        }

        // Facing always follows the target's side, whatever the mode, so anchors and attacks point
        // at it.
        if (target.posX < posX) {
            facingRight = false;
        } else {
            facingRight = true;
        }
    }

    /**
     * Same distance and facing rules as chaseAi, but the mode is drawn when GameScene.random(5)
     * returns 0. The actor approaches when it faces the same way as the target, and otherwise
     * stands for values above 30 or retreats. Changes to the shared movement block must be copied
     * across chaseAi, patrolAi, guardAi and flankAi.
     */
    private void patrolAi(AnimatedActor target) {
        if (GameScene.random(5) == 0) {
            if (target.facingRight == facingRight) {
                aiMode = 2;
            } else {
                int r = GameScene.random(100);
                if (r > 30) {
                    aiMode = 0;
                } else {
                    aiMode = 1;
                }
            }
        }
        if (aiMode == 2) {
            phaseIndex = GameScene.angleTo(this, target);
            GameScene.setVelocity(this, phaseIndex, moveSpeed);
            setAnimation(1);
        } else if (aiMode == 1) {
            phaseIndex = GameScene.angleTo(this, target);
            GameScene.setVelocity(this, phaseIndex, moveSpeed);
            setAnimation(1);
            velX *= -1;
            velY *= -1;
        } else {
            GameScene.setVelocity(this, phaseIndex, 0);
            setAnimation(0);
        }

        measureDistance(target);

        if ((distanceX < GameScreen3.identity(60)) && (distanceY < GameScreen3.identity(30))) {
            if (GameScene.random(10) == 0) {
                setAnimation(2);
            } else if (distanceX >= GameScreen3.identity(20)) {
                updatePhysics(target);
            }
        } else if (distanceX > GameScreen3.identity(200)) {
            aiMode = 2;
            updatePhysics(target);
        } else {
            updatePhysics(target);
        }

        if (target.posX < posX) {
            facingRight = false;
        } else {
            facingRight = true;
        }
    }

    /**
     * chaseAi with a follow-up chain. After animation 2 ends, tick sets phase 1; one idle call
     * later (actionCounter 0, then 1) animation 3 plays, then phase 2 brings animation 4, and
     * phase 3 returns to normal movement. updateAi skips the calls made while these animations
     * play, so actionCounter does not advance during them.
     */
    private void guardAi(AnimatedActor target) {
        if (phase > 0) {
            if (actionCounter++ == 1) {
                if (phase == 1) {
                    setAnimation(3);
                } else if (phase == 2) {
                    setAnimation(4);
                } else if (phase == 3) {
                    phase = 0;
                }
            }
        } else {
            if (GameScene.random(10) == 0) {
                int r = GameScene.random(100);
                if (r > 70) {
                    aiMode = 0;
                } else if (r > 50) {
                    aiMode = 1;
                } else {
                    aiMode = 2;
                }
            }
            if (aiMode == 2) {
                phaseIndex = GameScene.angleTo(this, target);
                GameScene.setVelocity(this, phaseIndex, moveSpeed);
                setAnimation(1);
            } else if (aiMode == 1) {
                phaseIndex = GameScene.angleTo(this, target);
                GameScene.setVelocity(this, phaseIndex, moveSpeed);
                setAnimation(1);
                velX *= -1;
                velY *= -1;
            } else {
                GameScene.setVelocity(this, phaseIndex, 0);
                setAnimation(0);
            }

            measureDistance(target);

            if ((distanceX < GameScreen3.identity(60)) && (distanceY < GameScreen3.identity(30))) {
                if (GameScene.random(10) == 0) {
                    setAnimation(2);
                } else if (distanceX >= GameScreen3.identity(20)) {
                    updatePhysics(target);
                }
            } else if (distanceX > GameScreen3.identity(200)) {
                aiMode = 2;
                updatePhysics(target);
            } else {
                updatePhysics(target);
            }
        }

        if (target.posX < posX) {
            facingRight = false;
        } else {
            facingRight = true;
        }
    }

    /**
     * The same follow-up chain as guardAi, with patrolAi's facing-based choice of mode.
     */
    private void flankAi(AnimatedActor target) {
        if (phase > 0) {
            if (actionCounter++ == 1) {
                if (phase == 1) {
                    setAnimation(3);
                } else if (phase == 2) {
                    setAnimation(4);
                } else if (phase == 3) {
                    phase = 0;
                }
            }
        } else {
            if (GameScene.random(5) == 0) {
                if (target.facingRight == facingRight) {
                    aiMode = 2;
                } else {
                    int r = GameScene.random(100);
                    if (r > 30) {
                        aiMode = 0;
                    } else {
                        aiMode = 1;
                    }
                }
            }
            if (aiMode == 2) {
                phaseIndex = GameScene.angleTo(this, target);
                GameScene.setVelocity(this, phaseIndex, moveSpeed);
                setAnimation(1);
            } else if (aiMode == 1) {
                phaseIndex = GameScene.angleTo(this, target);
                GameScene.setVelocity(this, phaseIndex, moveSpeed);
                setAnimation(1);
                velX *= -1;
                velY *= -1;
            } else {
                GameScene.setVelocity(this, phaseIndex, 0);
                setAnimation(0);
            }

            measureDistance(target);

            if ((distanceX < GameScreen3.identity(60)) && (distanceY < GameScreen3.identity(30))) {
                if (GameScene.random(10) == 0) {
                    setAnimation(2);
                } else if (distanceX >= GameScreen3.identity(20)) {
                    updatePhysics(target);
                }
            } else if (distanceX > GameScreen3.identity(200)) {
                aiMode = 2;
                updatePhysics(target);
            } else {
                updatePhysics(target);
            }
        }

        if (target.posX < posX) {
            facingRight = false;
        } else {
            facingRight = true;
        }
    }

    /**
     * Walks away from the target until it is 50 pixels past the screen edge it is heading for,
     * then crouches (animation 8) and turns back at double speed. While crouched and within 40
     * pixels of the screen, GameScene.random(2) returning 0 restarts the crouch, which keeps the
     * fast run going longer.
     */
    private void dashAi(AnimatedActor target) {
        if (animId == 8) {
            if ((-GameScreen3.identity(40) < screenX) &&
                    (screenX < (GameScene.screenWidth + GameScreen3.identity(40))) &&
                    (GameScene.random(2) == 0)) {
                setAnimation(8);
            }
        } else {
            GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
            setAnimation(1);
            velX *= -1;
            velY *= -1;

            if (target.posX < posX) {
                facingRight = false;
            } else {
                facingRight = true;
            }

            if (velX > 0) {
                if (screenX > (GameScene.screenWidth + GameScreen3.identity(50))) {
                    setAnimation(8);
                    velX *= -2;
                    velY *= -2;
                }
            } else if (screenX < -GameScreen3.identity(50)) {
                setAnimation(8);
                velX *= -2;
                velY *= -2;
            }
        }
        updatePhysics(target);
    }

    /**
     * Like dashAi, but the turn back starts once more than 120 pixels from the target and
     * GameScene.random(5) returns 0, and the crouch is restarted when GameScene.random(3) returns
     * 0.
     */
    private void swoopAi(AnimatedActor target) {
        if (animId == 8) {
            if ((-GameScreen3.identity(40) < screenX) &&
                    (screenX < (GameScene.screenWidth + GameScreen3.identity(40))) &&
                    (GameScene.random(3) == 0)) {
                setAnimation(8);
            }
        } else {
            GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
            setAnimation(1);
            velX *= -1;
            velY *= -1;

            if (target.posX < posX) {
                facingRight = false;
            } else {
                facingRight = true;
            }

            measureDistance(target);

            if (velX > 0) {
                if ((distanceX > GameScreen3.identity(120)) && (GameScene.random(5) == 0)) {
                    setAnimation(8);
                    velX *= -2;
                    velY *= -2;
                }
            } else if ((distanceX > GameScreen3.identity(120)) && (GameScene.random(5) == 0)) {
                setAnimation(8);
                velX *= -2;
                velY *= -2;
            }
        }
        updatePhysics(target);
    }

    /**
     * Backs away from the target. If it faces the same way as the target and GameScene.random(5)
     * returns 0, it crouches and charges at double speed; otherwise, past 150 pixels, it stops and
     * idles. The crouch is kept going within an 80-pixel screen margin.
     */
    private void circleAi(AnimatedActor target) {
        if (animId == 8) {
            if ((-GameScreen3.identity(80) < screenX) &&
                    (screenX < (GameScene.screenWidth + GameScreen3.identity(80))) &&
                    (GameScene.random(3) == 0)) {
                setAnimation(8);
            }
        } else {
            GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
            setAnimation(1);
            velX *= -1;
            velY *= -1;

            if (target.posX < posX) {
                facingRight = false;
            } else {
                facingRight = true;
            }

            if ((facingRight == target.facingRight) && (GameScene.random(5) == 0)) {
                setAnimation(8);
                velX *= -2;
                velY *= -2;
            } else {
                measureDistance(target);
                if (distanceX > GameScreen3.identity(150)) {
                    setAnimation(0);
                    velY = velX = 0;
                }
            }
        }
        updatePhysics(target);
    }

    /**
     * Closes in until screenX is within the left two thirds of the screen, then plays animation
     * 13. updateAi skips the calls while animation 13 plays, so counting resumes after it. Five
     * calls later (phase 6) the actor runs right at three times its speed and is removed beyond
     * two screen widths.
     */
    private void charge(AnimatedActor target) {
        if (phase == 0) {
            if (screenX > ((GameScene.screenWidth * 2) / 3)) {
                GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
                setAnimation(1);
                updatePhysics(target);
            } else {
                setAnimation(13);
                phase++;
            }
            if (target.posX < posX) {
                facingRight = false;
            } else {
                facingRight = true;
            }
        } else {
            phase++;
            if (phase > 5) {
                velX = (moveSpeed << 16) * 3;
                setAnimation(1);
                updatePhysics(target);
                facingRight = true;
                if (screenX > (GameScene.screenWidth * 2)) {
                    GameScene.removeActor(this);
                }
            }
        }
    }

    /**
     * Keeps a middle distance: it retreats inside 60 pixels, approaches beyond 120 plus a random
     * extra, and plays animation 13 in between. After that, phase counts up until it passes 5 plus
     * a new random value drawn on each call, and the cycle starts again.
     */
    private void sneakAi(AnimatedActor target) {
        if (phase == 0) {
            measureDistance(target);
            if (distanceX < GameScreen3.identity(60)) {
                GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
                velX *= -1;
                velY *= -1;
                setAnimation(1);
                updatePhysics(target);
            } else if (distanceX > (GameScreen3.identity(120) + GameScene.random(30))) {
                GameScene.setVelocity(this, GameScene.angleTo(this, target), moveSpeed);
                setAnimation(1);
                updatePhysics(target);
            } else {
                setAnimation(13);
                phase++;
            }
        } else {
            phase++;
            if (phase > (5 + GameScene.random(5))) {
                phase = 0;
            }
        }

        if (posX < target.posX) {
            facingRight = true;
        } else {
            facingRight = false;
        }
    }

    /**
     * Waits for GameScene.random(10) to return 0, plays animation 13, then after more than 30
     * further calls moves to a random spot on the visible ground and clears hitStun, which stops
     * any pending removal countdown.
     */
    private void idleAi(AnimatedActor target) {
        if (phase == 0) {
            if (GameScene.random(10) == 0) {
                setAnimation(13);
                phase++;
            }
        } else {
            phase++;
            if (phase > 30) {
                setPosition(GameScene.cameraX + GameScene.random(GameScene.screenWidth), GameScene.random(GameScene.maxY), 0);
                phase = 0;
                hitStun = 0;
            } else if (phase > 20) {
            }
        }

        if (posX < target.posX) {
            facingRight = true;
        } else {
            facingRight = false;
        }
    }

    /**
     * Loads a template. The "<name>.s" stream starts with format, image count and the split sizes,
     * then gives an image index and a mask flag for each frame, with box and anchor bytes
     * depending on the format. Formats other than 1 and 2 leave hitBoxes and anchors null.
     */
    public AnimatedActor(String name) throws Exception {
        int format = 0;
        ByteArrayInputStream bais = new ByteArrayInputStream(
                GameScreen3.readResource(new StringBuffer().append(name).append(".s").toString()));
        format = bais.read();
        byte imageCount = (byte) bais.read();
        byte splitX = (byte) bais.read();
        byte splitY = (byte) bais.read();

        if (format == 1) {
            specialFrames = imageCount / 2;
        } else {
            specialFrames = imageCount;
        }

        if (format == 1) {
            hitBoxes = new byte[imageCount][12];
            anchors = new byte[imageCount][2];
        } else if (format == 2) {
            hitBoxes = new byte[imageCount][4];
            anchors = new byte[imageCount][2];
        }

        frames = new Sprite4[imageCount];
        Sprite4 atlasImage = null;
        Sprite4[] sourceImages;

        try {
            atlasImage = new Sprite4(
                    new StringBuffer().append(name).append(".png").toString());
            // The sheet is cut into atlas.width / splitX columns and atlas.height / splitY rows,
            // numbered row by row. For example a 64 by 32 sheet with splits of 16 gives 4 by 2 = 8
            // source images, indexed 0 to 7.
            int cellW = atlasImage.width / splitX;
            int cellH = atlasImage.height / splitY;
            short count = (short) (cellW * cellH);
            sourceImages = new Sprite4[count];
            int idx = 0;
            for (int y = 0; y < cellH; y++) {
                for (int x = 0; x < cellW; x++) {
                    sourceImages[idx] = new Sprite4(atlasImage, x, y, splitX, splitY);
                    idx++;
                }
            }
        } catch (Exception e) {
            // If the sheet cannot be loaded, each image comes from its own "<name><i>.png" file
            // instead. A failed load ends the loop and leaves the remaining entries null.
            sourceImages = new Sprite4[imageCount];
            try {
                for (int i = 0; i < imageCount; i++) {
                    sourceImages[i] = new Sprite4(
                            new StringBuffer().append(name).append(i).append(".png").toString());
                }
            } catch (Exception e2) {
            }
        }

        for (int i = 0; i < imageCount; i++) {
            // Several frames can share one source image; a non-zero mask flag wraps the source in
            // a new Sprite4 built with that flag.
            int imgIndex = bais.read();
            int maskFlag = bais.read();

            if (maskFlag == 0) {
                frames[i] = sourceImages[imgIndex];

                // Box and anchor data is stored only for unmasked frames in the first half.
                // Mirrored values are derived from the frame width: with width 32, bytes 0 and 2
                // of 4 and 10 give mirrored bytes 8 and 9 of 32 - 10 - 1 = 21 and 32 - 4 - 1 = 27.
                if ((format == 1) && (i < specialFrames)) {
                    for (int r = 0; r < 8; r++) {
                        hitBoxes[i][r] = (byte) GameScreen3.identity(bais.read());
                    }
                    hitBoxes[i][8] = (byte) ((frames[i].width - hitBoxes[i][2]) - 1);
                    hitBoxes[i][9] = (byte) ((frames[i].width - hitBoxes[i][0]) - 1);
                    hitBoxes[i][10] = (byte) ((frames[i].width - hitBoxes[i][6]) - 1);
                    hitBoxes[i][11] = (byte) ((frames[i].width - hitBoxes[i][4]) - 1);
                    anchors[i][0] = (byte) GameScreen3.identity(bais.read());
                    // The left-facing anchor is the width minus the right-facing one, so flipping
                    // keeps the same sprite point at posX.
                    anchors[i][1] = (byte) (frames[i].width - anchors[i][0]);
                }
            } else {
                frames[i] = new Sprite4(sourceImages[imgIndex], maskFlag);
            }

            // Format 2 reads four box bytes for every frame, masked or not, and anchors both
            // facings at half the frame width.
            if (format == 2) {
                for (int r = 0; r < 4; r++) {
                    hitBoxes[i][r] = (byte) GameScreen3.identity(bais.read());
                }
                anchors[i][0] = (byte) (frames[i].width >> 1);
                anchors[i][1] = anchors[i][0];
            }
        }
        bais.close();
    }

    /**
     * Returns the frame's width.
     */
    public int frameWidth(int animIdx) {
        // frames is indexed by absolute frame number, unlike anchors, which subtract frameBase.
        return frames[animIdx].width;
    }

    public int currentWidth() {
        return frames[animStart + animOffset].width;
    }

    public int frameHeight(int animIdx) {
        return frames[animIdx].height;
    }

    /**
     * Height of the frame now showing; updateScreenPosition subtracts it so the sprite stands on
     * posY.
     */
    public int currentHeight() {
        return frames[animStart + animOffset].height;
    }

    public void draw(Graphics g, int frameIdx, int px, int py) {
        frames[frameIdx].drawAt(g, px, py);
    }

    /**
     * Makes the same CalraRel.classLoaded("bu") call as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bu");
    }

    /**
     * Clears the shared scene reference; setup, and the tick and updateMotion paths that call
     * game, throw NullPointerException until game is set again.
     */
    public static void staticSuperCleaningRoutine() {
        game = null;
    }

    static {
        CalraRel.classLoaded("bu");
    }

}
