/*
 * Simulates a tennis rally, with one or two players a side, in 13-bit fixed point and draws it
 * with MIDP graphics. Each update call runs fixed substeps. In each one updateBall moves the
 * shared ball state, finds bounce, net and back-line crossings and reports outcomes through
 * GameCanvas.endPoint and the static counters; then updatePlayer drives index 0 and updateComputer
 * drives the rest. Every stroke goes through launch, which resets the arc that updateBall
 * evaluates from anchorPos. setSkill and setDifficulty must fill the reach and computer tuning
 * fields, setupServe comes before each point, shiftTime and resume bracket a pause, and release
 * ends use.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Match
{
    /**
     * Counts the landings in judgeLanding that were not called out. While it is zero in doubles,
     * tryHit refuses the return to player 0 when players[2].side is 5 and to player 1 when it is
     * 4. Nothing in this class resets it.
     */
    public static int returnCount;
    /**
     * Static bounce friction factor, set outside this class. updateFlight multiplies it by 1.8
     * times the vertical speed to slow the depth speed at each ground contact and to add to the
     * spin angle. At zero, a bounce keeps its depth speed.
     */
    public static int courtSpeed;
    /**
     * Current ball position: x across the court, y height, z along it. setupServe puts the human's
     * side at negative z and the far players at positive z.
     */
    private Vector3 ballPos;
    /**
     * Position at the start of the current substep. The crossing tests compare it with ballPos,
     * and computeScreenPositions blends the two by stepSize.
     */
    private Vector3 lastPos;
    /**
     * Unit vector of velocity, refreshed on launch and at every contact. The sign of its z tells
     * which half the ball is heading to, and the hit, judge and chase decisions branch on it.
     */
    private Vector3 direction;
    /**
     * Origin of the current arc. updateBall computes each position as anchorPos plus velocity
     * times flightFrames plus the curve terms, so anchorPos must move whenever velocity changes.
     */
    private Vector3 anchorPos;
    /**
     * Velocity at the anchor, not the instantaneous one. The curve terms in updateBall bend the
     * path without changing this vector.
     */
    private Vector3 velocity;
    /**
     * Aim vector handed to launch. shiftAim refills it from focus; the strike code replaces it
     * with the direction toward focus or with the computed aim, lift and forward parts.
     */
    private Vector3 shotDirection;
    /**
     * Scratch vector reused by launch, updateFlight, updatePlayer and hit. Its contents mean
     * nothing between calls.
     */
    private Vector3 delta;
    /**
     * When false, updateBall moves ballPos in straight steps of velocity times 81 and skips the
     * arc and all its crossing tests.
     */
    private boolean inFlight;
    /**
     * Time since the anchor, in fixed point. Each substep adds 81 (about 0.0099); launch and every
     * contact reset it to zero.
     */
    private int flightFrames;
    /**
     * Lift coefficient. updateBall multiplies it by the absolute vertical speed to raise the arc.
     * It is derived from angle divided by 475, clamped to plus or minus 1.5 after a contact, and
     * zeroed after a lob or drop contact.
     */
    private int speed;
    /**
     * Drag term, 155 × 0.5 × speed² in fixed point. It slows the depth motion and lowers the
     * height curve.
     */
    private int drag;
    /**
     * Spin accumulator. launch sets it to 857 × spin, and ground contacts add a share of the
     * friction; speed is derived from it.
     */
    private int angle;
    /**
     * Screen pixels of the ball and its ground shadow, written by computeScreenPositions and read
     * by paintBall.
     */
    private int ballX;
    private int ballY;
    private int shadowX;
    private int shadowY;
    /**
     * Ground contacts since the last launch. judgeLanding, tryHit and planShot use it to tell
     * first bounces, second bounces and volleys apart.
     */
    private int bounces;
    /**
     * Set together with the shot type chosen in tryHit or planShot. updateFlight gives the next
     * ground bounce the lob or drop treatment, and any contact, including the net, clears both
     * flags.
     */
    private boolean lobShot;
    private boolean dropShot;
    /**
     * Copy of the flag passed to update; updateBall receives it as scoring. The ace and
     * second-bounce winner paths clear it, so the remaining substeps of the same update stop
     * judging.
     */
    private boolean pointLive;
    /**
     * Serve meter value, from 0 to 204800 (25.0). paintPowerMeter draws its whole part in pixels
     * on a 25-pixel bar, and the human's strike maps it to a launch strength.
     */
    private int powerLevel;
    /**
     * Launch strength of the computer's serve, drawn in updateComputer state 5. The meter for that
     * serve only rises toward a level derived from it.
     */
    private int maxPower;
    /**
     * Signed growth rate of powerSpeed while the human's meter runs. serve sets it to 1228800
     * (150.0), and updatePlayer negates it at each end of the meter.
     */
    private int powerAcceleration = 40960;
    private int powerSpeed = 0;
    /**
     * Lateral bounds set by hit from the predicted meeting point. They are reset to plus or minus
     * 43417 (about 5.3) when a stroke finishes or a chase is abandoned.
     */
    public int limitLeft = 0;
    public int limitRight = 0;
    /**
     * Doubles mode. It brings in players 1 and 3, the wider half-court width in inZone and the
     * partner repositioning after each shot.
     */
    public boolean doubles;
    /**
     * Simulation time still owed. update adds 409 (about 0.05) per call and drains it in 81-unit
     * substeps, so a call usually runs five substeps and carries the leftover. The leftover sets
     * stepSize.
     */
    private int frameAccum;
    /**
     * Blend weight for drawing: 8192 draws ballPos itself and 0 draws lastPos.
     */
    private int stepSize;
    /**
     * Packed per-frame entries for players 0 and 1, indexed by anim plus frame. Each anim number
     * is the first index of its run and frameCount gives the run length, so anim 6 uses entries 6
     * to 10.
     */
    public int[] frameMapA;
    /**
     * Same layout as frameMapA, for players 2 and 3; paintPlayer reads its cells against the sheet
     * tables instead of the frame tables.
     */
    public int[] frameMapB;
    /**
     * Static statistics for the human's side, bumped by updateBall and judgeLanding as points end.
     * Nothing in this class resets them.
     */
    public static int firstServesIn;
    public static int secondServesIn;
    public static int aces;
    public static int doubleFaults;
    public static int errors;
    public static int netPoints;
    public static int baselinePoints;
    public static int winners;
    /**
     * The far side's counterparts of the statistics above, updated on the mirrored paths.
     */
    public static int opponentFirstServesIn;
    public static int opponentSecondServesIn;
    public static int opponentDoubleFaults;
    public static int opponentErrors;
    public static int opponentNetPoints;
    public static int opponentBaselinePoints;
    public static int opponentWinners;
    /**
     * Four player states: 0 is the human, 1 the human's doubles partner, 2 and 3 the far side.
     * Indices 1 and 3 are only driven and drawn in doubles.
     */
    public MatchState[] players;
    /**
     * Random source for computer choices, seeded from the clock so that rallies differ between
     * runs.
     */
    private Random rng;
    /**
     * Set by hit while the human wants a swing. updatePlayer state 3 turns it into a chase, and a
     * launch or a finished stroke clears it.
     */
    public boolean shotPending;
    /**
     * Lob and drop requests passed to hit. tryHit reads them as the shot type and clears them
     * after launch.
     */
    private boolean lobRequested;
    private boolean dropRequested;
    /**
     * Set when the human's serve is struck with strength above 221184 (27.0), which is a meter
     * above three quarters. planShot then gives the computer a chance to miss the return.
     */
    private boolean overPower;
    /**
     * Signed sweep speed of the serve aim point, plus or minus 4096. sweepAim flips it at each end
     * of the aim range, and setupServe restarts it.
     */
    private int aimStep;
    /**
     * Screen pixel of the serve aim marker, recomputed on every paint while the human aims.
     */
    private int aimMarkerX;
    private int aimMarkerY;
    /**
     * Computer toss phase. It is false until the tossed ball has risen to 27466; then
     * updateComputer waits for the ball to fall back through that height before striking.
     */
    private boolean launchReady;
    /**
     * True while the human walks toward the predicted meeting point; updatePlayer state 4 only
     * steers while it is set.
     */
    private boolean movingToBall;
    /**
     * Sort keys and ids of the six drawables: players 0 to 3, the ball as 4, and id 5 at fixed
     * depth 0, which paint draws from displayImage.
     */
    private int[] depths;
    private int[] drawOrder;
    /**
     * Scratch vectors for tryHit, planShot, chooseStroke, moveToTarget and setTargetFromBall.
     * Their values do not survive between calls.
     */
    private Vector3 tmpA;
    private Vector3 tmpB;
    /**
     * Serve aim point on the ground. setupServe places it, sweepAim and shiftAim move it, and the
     * serve strike aims from the ball toward it.
     */
    private Vector3 focus;
    /**
     * Difficulty level, 1 to 6, set by setDifficulty. planShot compares it with a random draw
     * before going for a full corner.
     */
    private byte level;
    /**
     * Counter of the computer server's walk-up passes. setupServe resets it to 0, and
     * updateComputer state 9 advances it.
     */
    private byte phase;
    /**
     * Last walk-up pass. randomRange(1, 1) always yields 1, so the server runs passes 0 and 1
     * before serving, and the second pass starts already on its target.
     */
    private byte nextPhase;
    /**
     * Start of the 150 ms pause in updateComputer state 9.
     */
    private long animStart;
    /**
     * Computer walk distance per substep; setDifficulty sets it to 409 (about 0.05).
     */
    private int moveStep;
    /**
     * Scales the computer's forward shot component by about depthSkill tenths in planShot.
     */
    private byte depthSkill;
    /**
     * Scales the computer's lateral aim by about aimSkill tenths. At 8 or more, planShot also
     * reads the leader's sideways walk.
     */
    private byte aimSkill;
    /**
     * The aiMode value planShot switches to when the human is out wide or far from the ball's
     * line.
     */
    private byte wideMode;
    /**
     * Court-position mode read by chooseCourtPosition: 2 and 3 choose nearer depths than the
     * default. setupServe resets it to 1.
     */
    private byte aiMode;
    /**
     * Compared with a uniform draw from 0 to 10: a draw below it gives a lob from the centre back
     * zone, so 5 fires on 5 of 11 draws.
     */
    private byte lobChance;
    /**
     * Same scale, for drop shots from zones 5 and 8; 0 disables them.
     */
    private byte dropShotChance;
    /**
     * After an over-strength serve, planShot skips the return when a 0 to 10 draw exceeds this
     * value. At 6, draws 7 to 10 miss, which is 4 of 11.
     */
    private byte strongServeReturn;
    /**
     * Selects the band of the computer's serve strength in updateComputer state 5: 0–4, 5–7 and
     * 8–10 give stronger ranges in turn.
     */
    private byte servePower;
    /**
     * Lateral half-width around a computer player inside which planShot accepts the interpolated
     * contact point.
     */
    private int hitRange;
    /**
     * planShot does not play balls higher than this.
     */
    private int trackLimitY;
    /**
     * Reaction delay, in milliseconds, before a computer player starts moving in updateComputer
     * state 11.
     */
    private int waitMs;
    public int horizontalStep;
    public int verticalStep;
    /**
     * Reach box for tryHit. marginX is the lateral half-width, marginY the height above the
     * player's y, and marginZ how far ahead of the player the ball may be. updatePlayer state 4
     * also compares the depth gap with marginZ.
     */
    private int marginX;
    private int marginY;
    private int marginZ;
    /**
     * Indices of the player that planShot sets its aim against: leaderB for partner 1's shots,
     * leaderA for the far players' shots. Singles always uses player 0, and shots and serves
     * update both.
     */
    private byte leaderB;
    private byte leaderA;

    /**
     * Static images shared by every instance and loaded outside this class. paintBall, paintPlayer
     * and paint check ballImage, the player images, shadowImage, courtImage and standsImage for
     * null before drawing; release nulls them.
     */
    public static Image ballImage;
    public static Image playerImage;
    public static Image opponentImage;
    public static Image shadowImage;
    public static Image courtImage;
    /**
     * Fill colours that paint uses only when courtImage is null.
     */
    public static int courtColor;
    public static int courtShadeColor;
    public static Image standsImage;
    public static Image displayImage;
    public static Image grassImage;
    public static Image clayImage;
    public static Image aceImage;
    public static Image hardImage;
    public static Image grassStandsImage;
    public static Image clayStandsImage;
    public static Image aceStandsImage;
    public static Image hardStandsImage;

    /**
     * Body tables for players 0 and 1, indexed by the cell from frameMapA. frameSrcX is the cell's
     * x in the sheet, and the width is the gap to the next entry. frameOffY is the sheet's y
     * offset when drawing, frameHeight the clip height, frameOffX a horizontal shift and frameOffZ
     * a lift off the feet line.
     */
    public short frameSrcX[] = new short[]
    {
        0, 25, 54, 90, 113, 134, 163, 193, 0, 25, 54, 86, 114, 139, 155, 179, 195, 212, 0, 14,
        25, 39, 58, 71, 85, 103, 128, 155, 183, 197, 0, 53, 100, 124, 141, 157, 176, 190, 214, 0,
        53, 100, 190
    };

    public short frameOffY[] = new short[]
    {
        39, 39, 39, 39, 39, 39, 39, 39, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 114, 114,
        114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 148, 148, 148, 174, 174, 174, 174, 150,
        151, 182, 182, 182, 182
    };

    public short frameHeight[] = new short[]
    {
        36, 37, 37, 38, 39, 36, 37, 36, 35, 36, 36, 36, 35, 36, 38, 38, 36, 37, 37, 37,
        37, 35, 37, 37, 37, 34, 34, 29, 38, 33, 34, 29, 32, 57, 46, 40, 49, 33, 37, 34, 29, 32, 32
    };

    public short frameOffX[] = new short[]
    {
        0, -3, -6, 1, 1, 0, 2, -2, -3, 0, -2, 2, 6, 10, 8,
        1, 0, -1, 0, 0, 0, 0, -1, -5, -5, 0, -2, 4, 0, 0, 0, -1, 9, 4, 0, 8, -1, 0, 0, 0, 1, -5, 0
    };

    public short frameOffZ[] = new short[]
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
        -1, -1, -1, 5, 2, 1, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, -1, 0
    };

    /**
     * frameSrcY, frameShiftX, frameAnchorY and frameClipH serve only the shadow of players 0 and
     * 1. They give its x in shadowImage (width from the next entry), its horizontal shift, its
     * vertical offset and its clip height.
     */
    public short frameSrcY[] = new short[]
    {
        0, 30, 62, 101, 136, 172, 195, 222, 0, 30, 72, 117, 154, 185, 209, 237, 258, 282,
        0, 18, 33, 51, 72, 90, 111, 134, 169, 191, 221, 239, 0, 57, 101, 125, 145, 167, 189, 200, 223,
        0, 43, 93, 125
    };

    public short frameShiftX[] = new short[]
    {
        -4, -3, -6, -9, -9, -8, -7, 15, -5, -7, -9, -8, -11, -19, -12, -11, -4, -10, -5, -7,
        -5, -6, -5, 2, 3, -4, 2, -10, -5, 15, 5, -1, -9, -5, -3, -8, -1, 0, 25, -3, -8, -5, 0
    };

    public short frameAnchorY[] = new short[]
    {
        0, 0, 0, 0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 17,
        17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 25, 25, 25, 25, 25, 25, 25, 25, 25, 34, 34, 34,
        34
    };

    public short frameClipH[] = new short[]
    {
        9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 8,
        8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 7, 7, 7, 7
    };

    /**
     * Tables for players 2 and 3, indexed by the cell from frameMapB. sheetSrcX is the shadow's x
     * in shadowImage and sheetRow selects the shadow width. sheetX, sheetAnchorY, sheetClipH and
     * sheetShiftX give the body's x, vertical offset, clip height and horizontal shift.
     */
    public short sheetSrcX[] = new short[]
    {
        0, 102, 102, 102, 13, 35, 13, 13, 35, 85, 55, 68, 68, 55, 13, 0, 0, 13, 0,
        0, 0, 85, 102, 0, 85, 102, 0, 0, 0, 102, 86, 102, 0, 85, 13, 35, 85, 85, 0, 55, 68
    };

    public short sheetRow[] = new short[]
    {
        0, 6, 6, 6, 1, 2, 1, 1, 2, 5, 3, 4, 4, 3, 1, 0, 0, 1,
        0, 0, 0, 5, 6, 0, 5, 6, 0, 0, 0, 6, 5, 6, 0, 5, 1, 2, 5, 5, 0, 3, 4
    };

    public short sheetX[] = new short[]
    {
        0, 10, 27, 36, 47, 58, 75, 95, 118, 141, 0, 17, 37, 60, 83, 98, 111, 128,
        0, 43, 74, 93, 107, 117, 126, 138, 0, 43, 74, 108, 116, 128, 138, 0, 17, 35, 48, 59, 72, 85, 94
    };

    public short sheetAnchorY[] = new short[]
    {
        30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 57, 57, 57, 57, 57, 57, 57, 57, 76,
        76, 76, 83, 83, 83, 83, 77, 95, 95, 95, 108, 108, 108, 111, 122, 122, 122, 122, 122, 120, 120, 120
    };

    public short sheetClipH[] = new short[]
    {
        28, 24, 24, 28, 30, 25, 25, 26, 25, 25, 25, 25, 26, 25, 27, 26, 19, 22, 19,
        19, 17, 25, 26, 26, 24, 20, 19, 19, 17, 25, 25, 25, 34, 26, 22, 27, 27, 24, 24, 25, 24
    };

    public short sheetShiftX[] = new short[]
    {
        0, -3, 0, 0, 0, 0, -1, -2, -3, 0, 0, 0, 1, 2, 0, 0, 0, 1,
        0, 0, 0, 0, -2, -2, -4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 2, 0
    };

    // Fixed-point helpers: values carry 13 fractional bits (8192 == 1.0).
    public static final int fromFixed13(int value)
    {
        // Works on the magnitude, so results round toward zero: −12288 (−1.5) gives −1, where a
        // plain arithmetic shift would give −2.
        if (value < 0)
        {
            return -(-value >> 13);
        }
        return value >> 13;
    }

    /**
     * Inverse of fromFixed13. There is no range check, so magnitudes of 262144 or more overflow an
     * int.
     */
    public static final int toFixed13(int value)
    {
        if (value < 0)
        {
            return -(-value << 13);
        }
        return value << 13;
    }

    /**
     * Multiplies two fixed values without a 64-bit intermediate. The signs are set aside, so every
     * partial product works on magnitudes.
     */
    public static final int fixedMul(int left, int right)
    {
        // A zero on either side returns 0 at once.
        if (left != 0 && right != 0)
        {
            int leftNegative = 0;
            int rightNegative = 0;

            if (left < 0)
            {
                leftNegative = 1;
                left = -left;
            }

            if (right < 0)
            {
                rightNegative = 1;
                right = -right;
            }

            // Splits each magnitude into its whole part (>> 13) and its fraction (& 0x1fff) and
            // adds the four partial products; only the fraction × fraction term is shifted back,
            // truncating. Example 1.5 × 2.5: 12288 and 20480 give 16384 + 8192 + 4096 + 2048 =
            // 30720, which is 3.75. Products whose whole part reaches 262144 overflow.
            int result = ((left >> 13) * (right >> 13) << 13) + (left & 0x1fff) * (right >> 13)
                    + (left >> 13) * (right & 0x1fff) + ((left & 0x1fff) * (right & 0x1fff) >> 13);

            // The sign is restored last, so negative results truncate toward zero just as positive
            // ones do.
            if ((leftNegative ^ rightNegative) == 1)
            {
                result = -result;
            }

            return result;
        }
        return 0;
    }

    /**
     * Divides two fixed values. It shifts the dividend up to bit 30 and strips the divisor's
     * trailing zero bits, so the integer division keeps as many quotient bits as 32 bits allow.
     */
    public static final int fixedDiv(int dividend, int divisor)
    {
        if (dividend == 0)
            return 0;

        // Division by zero saturates to the largest magnitude with the dividend's sign instead of
        // throwing.
        if (divisor == 0)
            return dividend < 0 ? Integer.MIN_VALUE + 1 : Integer.MAX_VALUE;

        int dividendNegative = 0;
        int divisorNegative = 0;

        if (dividend < 0)
        {
            dividendNegative = 1;
            dividend = -dividend;
        }

        if (divisor < 0)
        {
            divisorNegative = 1;
            divisor = -divisor;
        }

        int leadingShift = 0;
        int trailingShift = 0;
        // leadingShift counts how far the dividend can move left before bit 30 is set;
        // trailingShift counts the divisor's trailing zero bits. Both loops end because neither
        // value is zero at this point.
        while ((dividend & 1 << (30 - leadingShift)) == 0)
        {
            leadingShift++;
        }

        while ((divisor & 1 << trailingShift) == 0)
        {
            trailingShift++;
        }

        // The two shifts scaled the quotient by leadingShift + trailingShift bits; this shift
        // brings it back to 13 fractional bits. Example 3.0 / 2.0: 24576 has its top bit at 14, so
        // leadingShift is 16, and 16384 has 14 trailing zeros. The quotient is 1610612736 and the
        // shift is 13 − 30 = −17, so the result is 12288, which is 1.5.
        int shift = 13 - (leadingShift + trailingShift);
        int quotient = (dividend << leadingShift) / (divisor >> trailingShift);
        int result;

        if (shift > 0)
        {
            result = quotient << shift;
        }
        else
        {
            result = quotient >> -shift;
        }

        if ((dividendNegative ^ divisorNegative) == 1)
        {
            result = -result;
        }

        return result;
    }

    public static final int sqrt(int value)
    {
        // Starts from (value + 1.0) / 2 and runs eight Newton steps. Example sqrt(4.0): 32768
        // starts at 20480 (2.5), then goes to 16793 and about 16388, approaching 16384 (2.0). A
        // zero input only halves the start each time and ends at 16 rather than 0.
        int estimate = value + 8192 >> 1;
        int i = 0;

        while (i < 8)
        {
            estimate = estimate + fixedDiv(value, estimate) >> 1;
            i++;
        }

        // Negative inputs can drive the estimate below zero; such results are clamped to 0.
        return estimate < 0 ? 0 : estimate;
    }

    public final void setBallPosition(int x, int y, int z, boolean keepPrevious)
    {
        // With keepPrevious, the old spot stays in lastPos, so the next crossing tests see the
        // jump. Without it, lastPos equals the new spot and nothing is crossed.
        if (keepPrevious)
        {
            this.lastPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        }
        else
        {
            this.lastPos.set(x, y, z);
        }

        this.ballPos.set(x, y, z);
        // A stepSize of 1.0 draws the new spot exactly until the next update recomputes the blend.
        this.stepSize = 8192;
        this.computeScreenPositions();
    }

    /**
     * Stops the ball: clears flight time, lift, spin, drag and velocity, and leaves position and
     * bounces untouched.
     */
    public final void resetPositions()
    {
        this.flightFrames = 0;
        this.speed = 0;
        this.angle = 0;
        this.drag = 0;
        this.inFlight = false;
        this.delta.set(0, 0, 0);
        this.velocity.set(0, 0, 0);
    }

    /**
     * Starts a new arc from the current ball position. It resets bounces and time, derives lift
     * and drag from spin and power, and turns vec and power into the velocity.
     */
    private void launch(Vector3 vec, int power, int flags, int spinOffset)
    {

        this.bounces = 0;
        this.flightFrames = 0;
        // The arc restarts here, so updateBall's closed form measures time from this point.
        this.anchorPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.velocity.set(0, 0, 0);

        // Spin bends the flight curve
        this.angle = spinOffset == 0 ? 0 : fixedMul(857, spinOffset);
        // fixedMul(1, x) keeps only the whole part of x, so speed is that whole part divided by
        // 475. Example spin 1000: angle is 857000, its whole part 104, and speed fixedDiv(104,
        // 475) is about 1793 (0.22).
        this.speed = fixedDiv(fixedMul(1, this.angle), 475);
        // Example power 18.0: power² is 2654208 (324.0), halved to 162.0, and times 155 it gives a
        // drag of 25110.
        this.drag = fixedMul(155, fixedMul(4096, fixedMul(power, power)));

        this.delta.x = fixedMul(power, vec.x);
        this.delta.y = fixedMul(power, vec.y);
        this.delta.z = fixedMul(power, vec.z);

        // With velocity just zeroed, delta becomes −power × vec.
        this.delta.x = this.velocity.x - this.delta.x;
        this.delta.y = this.velocity.y - this.delta.y;
        this.delta.z = this.velocity.z - this.delta.z;

        int lengthSquared = dotProduct(vec, vec);
        // Since delta·vec is −power × |vec|², the squared length cancels apart from rounding. The
        // impulse is power × 14537 / 167510, so vec's own length is not normalized away but
        // carries into the velocity.
        int impulse = fixedDiv(fixedMul(-14537, dotProduct(this.delta, vec)), fixedMul(lengthSquared, 167510));
        int scaledImpulse = fixedDiv(impulse, 475);

        // Net result: velocity ≈ 1.5 × power × vec. A unit vec with power 18.0 gives a speed of
        // about 26.9; the shorter aim vectors from tryHit and planShot give proportionally smaller
        // speeds.
        this.velocity.x = this.velocity.x + fixedMul(scaledImpulse, vec.x);
        this.velocity.y = this.velocity.y + fixedMul(scaledImpulse, vec.y);
        this.velocity.z = this.velocity.z + fixedMul(scaledImpulse, vec.z);

        // direction is the unit velocity that updateBall and the hitting code read for sides.
        this.direction.set(this.velocity.x, this.velocity.y, this.velocity.z);
        normalize(this.direction);
    }

    /**
     * Resolves a contact that updateBall found between lastPos and ballPos: a ground bounce when
     * groundHit is set, otherwise a reflection off the net or back line. It then moves the ball
     * back to the contact point and re-derives spin, lift and drag for the new arc. before and
     * after are the tracked value on either side of 270.
     */
    private void updateFlight(boolean groundHit, int side, int before, int after)
    {
        int friction = 0;

        if (groundHit)
        {
            // Friction is courtSpeed × 1.8 × |vertical speed|, so harder landings lose more depth
            // speed.
            friction = fixedMul(courtSpeed, fixedMul(14745, Math.abs(this.velocity.y)));

            // Both branches shrink the depth speed by friction and keep its direction; if friction
            // exceeds the speed, the excess comes back with the same sign instead of reversing.
            // Example: with friction 3, a depth speed of 10 becomes 7 and −10 becomes −7.
            if (this.velocity.z > 0)
            {
                this.velocity.z = Math.abs(this.velocity.z - friction);
            }
            else
            {
                this.velocity.z = this.velocity.z + friction;
                if (this.velocity.z > 0)
                {
                    this.velocity.z = -this.velocity.z;
                }
            }

            // A lob keeps 80 percent of its rebound, has its sideways speed capped at 1.0 either
            // way, and loses its spin.
            if (this.lobShot)
            {
                this.velocity.y = -fixedMul(6553, this.velocity.y);

                if (Math.abs(this.velocity.x) > 8192)
                {
                    this.velocity.x = this.velocity.x < 0 ? -8192 : 8192;
                }
                this.angle = 0;
            }
            else if (this.dropShot)
            {
                this.velocity.z = fixedMul(6553, this.velocity.z);
                this.velocity.y = -fixedMul(6553, this.velocity.y);
            }
            else if (!GameCanvas.opponentServing && !GameCanvas.playerServing)
            {
                this.velocity.y = -fixedMul(6553, this.velocity.y);
            }
            else
            {
                this.velocity.y = -this.velocity.y;
            }

            // Forces the rebound upward, whatever the sign of the incoming speed.
            if (this.velocity.y < 0)
            {
                this.velocity.y = -this.velocity.y;
            }
        }
        else
        {
            // Net and back-line contacts reflect the direction of the last substep's movement
            // instead of the velocity.
            this.delta.x = this.ballPos.x - this.lastPos.x;
            this.delta.y = this.ballPos.y - this.lastPos.y;
            this.delta.z = this.ballPos.z - this.lastPos.z;
            normalize(this.delta);

            // With side at ±1.0, projection is 2 × delta.z × side, so subtracting side ×
            // projection flips delta.z.
            int projection = fixedMul(16384, fixedMul(this.delta.z, side));
            this.delta.z = this.delta.z - fixedMul(side, projection);

            // The new depth speed is the old magnitude along the flipped direction, cut to 0.2.
            // Example: a depth speed of 20 meeting the net along 0.9 becomes 20 × −0.9 × 0.2 =
            // −3.6.
            this.velocity.z = fixedMul(Math.abs(this.velocity.z), this.delta.z);
            this.velocity.z = fixedMul(1638, this.velocity.z);
        }

        // Move the ball back onto the contact point
        this.flightFrames = 0;
        // ratio is the fraction of the substep at which the tracked value reached 270. Example
        // before 1000, after −500: 730 / 1500 is about 0.49 (3986), so the ball is placed just
        // under halfway from lastPos. Callers only come here with before above 270 and after below
        // it, so the divisor is positive.
        int ratio = fixedDiv(before - 270, before - after);
        int remainder = 8192 - ratio;

        this.ballPos.x = fixedMul(remainder, this.lastPos.x) + fixedMul(ratio, this.ballPos.x);
        this.ballPos.y = fixedMul(remainder, this.lastPos.y) + fixedMul(ratio, this.ballPos.y);
        this.ballPos.z = fixedMul(remainder, this.lastPos.z) + fixedMul(ratio, this.ballPos.z);

        // The new arc starts at the contact point, with its time already reset.
        this.anchorPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);

        // The divisor 7 is a raw fixed value, so this adds about 57.9 × friction to the spin.
        this.angle += fixedDiv(fixedMul(405, friction), 7);
        this.speed = fixedDiv(fixedMul(1, this.angle), 475);

        // Keeps the lift coefficient within plus or minus 1.5.
        this.speed = this.speed < -12288 ? -12288 : (this.speed > 12288 ? 12288 : this.speed);

        // Lobs and drops leave a contact without lift.
        if (this.lobShot || this.dropShot)
        {
            this.speed = 0;
        }

        // Drag follows the speed after the contact, computed as in launch.
        int speedMag = sqrt(fixedMul(this.velocity.x, this.velocity.x)
                + fixedMul(this.velocity.y, this.velocity.y)
                + fixedMul(this.velocity.z, this.velocity.z));

        this.drag = fixedMul(155, fixedMul(4096, fixedMul(speedMag, speedMag)));
        this.direction.set(this.velocity.x, this.velocity.y, this.velocity.z);
        normalize(this.direction);
        // The lob and drop treatment applies only to the first contact after the shot.
        this.lobShot = false;
        this.dropShot = false;
    }

    /**
     * Advances the ball by one substep and, while scoring is true, judges it. Bounces, net
     * crossings and back-line crossings are each resolved through updateFlight.
     */
    private void updateBall(boolean scoring)
    {
        // lastPos keeps the start of the substep, so every crossing test and the drawing blend
        // have both ends.
        this.lastPos.x = this.ballPos.x;
        this.lastPos.y = this.ballPos.y;
        this.lastPos.z = this.ballPos.z;

        if (this.inFlight)
        {
            this.flightFrames += 81;

            // Positions come from the closed form instead of adding steps, so rounding does not
            // build up over a long flight.
            int timeSquared = fixedMul(this.flightFrames, this.flightFrames);
            int lift = fixedMul(Math.abs(this.velocity.y), this.speed);
            int signedDrag = this.velocity.z > 0 ? -this.drag : this.drag;
            int curveZ = fixedMul(fixedMul(signedDrag, timeSquared), 4096);
            // curveY is (lift − drag − 80281) × 0.5 × t². It stays negative unless lift exceeds
            // drag plus 80281, so the height follows a downward parabola. curveZ works against the
            // depth speed's sign.
            int curveY = fixedMul(fixedMul(lift - this.drag - 80281, 4096), timeSquared);

            this.ballPos.x = this.anchorPos.x + fixedMul(this.velocity.x, this.flightFrames);
            this.ballPos.z = this.anchorPos.z + fixedMul(this.velocity.z, this.flightFrames) + curveZ;
            this.ballPos.y = this.anchorPos.y + fixedMul(this.velocity.y, this.flightFrames) + curveY;

            // side is −1.0 when the ball heads to positive z and +1.0 otherwise. Multiplying z by
            // it makes "before above 270, after below" mean that a line was passed in the
            // direction of travel.
            int side = this.direction.z > 0 ? -8192 : 8192;

            // Ground contact
            int previousY = this.lastPos.y;
            int currentY = this.ballPos.y;

            // A bounce is a downward crossing of height 270 (about 0.033) within the substep.
            if (previousY > 270 && currentY < 270)
            {
                this.bounces++;

                // A second bounce inside the receiving half ends the point for the hitter here,
                // and clearing scoring keeps judgeLanding from judging it again.
                if (scoring && this.bounces > 1)
                {
                    if (side < 0)
                    {
                        if (!GameCanvas.opponentServing && this.inZone(this.ballPos, 0))
                        {
                            // In this file the first endPoint argument goes with winners and aces
                            // for 0, errors past the lines for 1, errors into the net for 2, a
                            // first fault for 3 and a double fault for 4. The second argument is 0
                            // when the human's side gains, 2 when the far side gains, and 4 for a
                            // first fault.
                            GameCanvas.endPoint(0, 0);
                            winners++;
                            scoring = false;
                        }
                    }
                    else if (!GameCanvas.playerServing && this.inZone(this.ballPos, 1))
                    {
                        GameCanvas.endPoint(0, 2);
                        opponentWinners++;
                        scoring = false;
                    }
                }

                // The bounce is resolved before judging, so judgeLanding sees the ball moved back
                // onto its landing spot and not the overshoot.
                this.updateFlight(true, 8192, previousY, currentY);

                if (scoring)
                {
                    // judgeLanding returns false when it ended the point, which stops the checks
                    // below from scoring again in this substep.
                    scoring = this.judgeLanding();
                }
            }

            // Net contact
            int previousDepth = fixedMul(this.lastPos.z, side);
            int currentDepth = fixedMul(this.ballPos.z, side);

            // The ball meets the net when its depth along the travel direction passes 270 at a
            // height of 7487 (about 0.91) or less. Heading to positive z, that means z crossing
            // about −0.033; heading the other way, +0.033. Higher balls pass over.
            if (previousDepth > 270 && currentDepth < 270 && this.ballPos.y <= 7487)
            {
                if (scoring)
                {
                    // A ball into the net bumps serveNumber during a serve, and a value above 2
                    // makes it a double fault. During a rally it is the hitter's error.
                    if (side < 0)
                    {
                        if (GameCanvas.playerServing)
                        {
                            GameCanvas.serveNumber++;

                            if (GameCanvas.serveNumber > 2)
                            {
                                GameCanvas.endPoint(4, 2);
                                doubleFaults++;
                            }
                            else
                            {
                                GameCanvas.endPoint(3, 4);
                            }
                        }
                        else
                        {
                            GameCanvas.endPoint(2, 2);
                            errors++;
                        }
                    }
                    else if (GameCanvas.opponentServing)
                    {
                        GameCanvas.serveNumber++;

                        if (GameCanvas.serveNumber > 2)
                        {
                            GameCanvas.endPoint(4, 0);
                            opponentDoubleFaults++;
                        }
                        else
                        {
                            GameCanvas.endPoint(3, 4);
                        }
                    }
                    else
                    {
                        GameCanvas.endPoint(2, 0);
                        opponentErrors++;
                    }
                }

                // The ball then bounces back off the net, keeping a fifth of its depth speed.
                this.updateFlight(false, side, previousDepth, currentDepth);
            }

            // Back boundary
            int boundary = -149815;
            // Subtracting the −149815 boundary lets the same 270 test detect the ball passing z of
            // about 18.26 on the side it is heading to.
            int previousBack = fixedMul(this.lastPos.z, side) - boundary;
            int currentBack = fixedMul(this.ballPos.z, side) - boundary;

            if (previousBack > 270 && currentBack < 270)
            {
                if (scoring)
                {
                    // Reaching the back line without a bounce means the shot was out, which is the
                    // hitter's error.
                    if (this.bounces == 0)
                    {
                        if (side < 0)
                        {
                            GameCanvas.endPoint(1, 2);
                            errors++;
                        }
                        else
                        {
                            GameCanvas.endPoint(1, 0);
                            opponentErrors++;
                        }
                    }
                    else if (side < 0)
                    {
                        GameCanvas.endPoint(0, 0);

                        if (!GameCanvas.playerServing && !GameCanvas.playerServeTurn)
                        {
                            if (this.players[0].position.z <= -90112)
                            {
                                baselinePoints++;
                            }
                            else if (this.players[0].position.z >= -45056)
                            {
                                netPoints++;
                            }
                        }

                        // A serve that gets here is an ace. Clearing pointLive stops judging for
                        // the rest of this update.
                        if (GameCanvas.playerServeTurn)
                        {
                            aces++;
                            GameCanvas.playerServeTurn = false;
                            this.pointLive = false;
                        }
                        else
                        {
                            winners++;
                        }
                    }
                    else
                    {
                        GameCanvas.endPoint(0, 2);

                        if (!GameCanvas.opponentServing)
                        {
                            if (this.players[0].position.z >= 90112)
                            {
                                opponentBaselinePoints++;
                            }
                            else if (this.players[0].position.z <= 45056)
                            {
                                opponentNetPoints++;
                            }
                        }

                        opponentWinners++;
                    }
                }

                this.updateFlight(false, side, previousBack, currentBack);
                return;
            }
        }
        else
        {
            // Outside a flight the ball drifts in straight steps, without any scoring.
            this.ballPos.x += fixedMul(this.velocity.x, 81);
            this.ballPos.y += fixedMul(this.velocity.y, 81);
            this.ballPos.z += fixedMul(this.velocity.z, 81);
        }
    }

    /**
     * Judges a bounce that has already been moved onto its landing spot. It returns false only
     * when it ended the point on a second bounce of a ball the human's side hit.
     */
    private boolean judgeLanding()
    {
        boolean judged = true;

        // A direction.z at or above zero means the ball is heading to the far half, so these
        // branches judge the human side's serves and shots.
        if (this.direction.z >= 0)
        {
            if (GameCanvas.playerServing)
            {
                boolean leftValid = false, rightValid = false;

                // A serve from side 4 must land in zone 2, left of centre, and one from side 5 in
                // zone 3. Any other landing is a fault, or a double fault once serveNumber passes
                // 2.
                if (this.inZone(this.ballPos, 2) && this.players[0].side == 4)
                {
                    leftValid = true;
                }
                else if (this.inZone(this.ballPos, 3) && this.players[0].side == 5)
                {
                    rightValid = true;
                }

                if (!leftValid && !rightValid)
                {
                    GameCanvas.serveNumber++;

                    if (GameCanvas.serveNumber > 2) { GameCanvas.endPoint(4, 2); doubleFaults++; }
                    else GameCanvas.endPoint(3, 4);
                }
                else
                {
                    // A good serve is counted by serve number and clears playerServing, so later
                    // bounces of the same ball take the rally branch.
                    if (GameCanvas.serveNumber == 1) firstServesIn++;
                    else if (GameCanvas.serveNumber == 2) secondServesIn++;
                    GameCanvas.playerServing = false;
                }
            }
            else
            {
                // A first bounce beyond 2457 (0.3) that misses zone 0 is called out; a bounce
                // closer to the middle is not called out here. Every other call bumps returnCount,
                // second bounces included.
                if (this.bounces == 1 && this.ballPos.z > 2457 && !this.inZone(this.ballPos, 0))
                {
                    GameCanvas.endPoint(1, 2);
                    errors++;
                }

                else returnCount++;

                // A second bounce ends the point for the human's side: an ace on the serve turn,
                // otherwise a winner tagged by player 0's depth.
                if (this.bounces > 1)
                {
                    GameCanvas.endPoint(0, 0);

                    if (!GameCanvas.playerServeTurn)
                    {
                        if (this.players[0].position.z <= -90112)
                        {
                            baselinePoints++;
                        }
                        else if (this.players[0].position.z >= -45056)
                        {
                            netPoints++;
                        }

                        winners++;
                    }
                    else
                    {
                        aces++;
                        GameCanvas.playerServeTurn = false;
                    }

                    // Returning false stops updateBall's judging in this substep, and clearing
                    // pointLive stops it in the later ones.
                    judged = false;
                    this.pointLive = false;
                }
            }
        }
        else
        {
            // Mirror of the branch above for the far side. Its serves must land in zone 4 from
            // side 5 or in zone 5 from side 4, and an out call needs z below −2457.
            if (GameCanvas.opponentServing)
            {
                boolean leftValid = false, rightValid = false;

                if (this.inZone(this.ballPos, 4) && this.players[2].side == 5)
                {
                    leftValid = true;
                }
                else if (this.inZone(this.ballPos, 5) && this.players[2].side == 4)
                {
                    rightValid = true;
                }

                if (!leftValid && !rightValid)
                {
                    GameCanvas.serveNumber++;

                    if (GameCanvas.serveNumber > 2) { GameCanvas.endPoint(4, 0); opponentDoubleFaults++; }
                    else GameCanvas.endPoint(3, 4);
                }
                else
                {
                    if (GameCanvas.serveNumber == 1) ++opponentFirstServesIn;
                    else if (GameCanvas.serveNumber == 2) ++opponentSecondServesIn;
                    GameCanvas.opponentServing = false;
                }
            }

            else
            {
                if (this.bounces == 1 && this.ballPos.z < -2457 && !this.inZone(this.ballPos, 1))
                {
                    GameCanvas.endPoint(1, 0);
                    ++opponentErrors;
                }

                else ++returnCount;

                if (this.bounces > 1)
                {
                    GameCanvas.endPoint(0, 2);

                    if (this.players[0].position.z >= 90112)
                    {
                        opponentBaselinePoints++;
                    }
                    else if (this.players[0].position.z <= 45056)
                    {
                        opponentNetPoints++;
                    }

                    ++opponentWinners;
                }
            }
        }

        return judged;
    }

    /**
     * Tests a point against one of six ground rectangles, edges included. Zones 0 and 1 are the
     * far and near halves, 97361 (about 11.89) deep, with half-width 33710 in singles or 44933 in
     * doubles. Zones 2 and 3 are the far areas left and right of centre, up to 52428 (6.4) deep,
     * and 4 and 5 mirror them on the near side. Any other zone is false. Example: x −10000, z
     * 40000 lies in zones 0 and 2.
     */
    private boolean inZone(Vector3 vec, int zone)
    {
        switch (zone)
        {
            case 0:
            {
                if (this.doubles)
                {
                    if (vec.x >= -44933 && vec.x <= 44933 && vec.z >= 0 && vec.z <= 97361)
                    {
                        return true;
                    }

                    else return false;
                }

                else
                {
                    if (vec.x >= -33710 && vec.x <= 33710 && vec.z >= 0 && vec.z <= 97361)
                    {
                        return true;
                    }

                    else return false;
                }
            }

            case 1:
            {
                if (this.doubles)
                {
                    if (vec.x >= -44933 && vec.x <= 44933 && vec.z <= 0 && vec.z >= -97361)
                    {
                        return true;
                    }

                    else return false;
                }

                else
                {
                    if (vec.x >= -33710 && vec.x <= 33710 && vec.z <= 0 && vec.z >= -97361)
                    {
                        return true;
                    }

                    else return false;
                }
            }

            case 2:
            {
                if (vec.x >= -33710 && vec.x <= 0 && vec.z >= 0 && vec.z <= 52428)
                {
                    return true;
                }

                else return false;
            }

            case 3:
            {
                if (vec.x >= 0 && vec.x <= 33710 && vec.z >= 0 && vec.z <= 52428)
                {
                    return true;
                }

                else return false;
            }

            case 4:
            {
                if (vec.x >= -33710 && vec.x <= 0 && vec.z <= 0 && vec.z >= -52428)
                {
                    return true;
                }

                else return false;
            }

            case 5:
            {
                if (vec.x >= 0 && vec.x <= 33710 && vec.z <= 0 && vec.z >= -52428)
                {
                    return true;
                }

                else return false;
            }

            default:
            {
                return false;
            }
        }
    }

    public final void paintBall(Graphics g)
    {
        if (null != ballImage)
        {
            // Anchor 20 is TOP | LEFT. The shadow is drawn through a 3 × 3 clip with the image
            // shifted 3 pixels left, so it shows the image's second 3-pixel cell, while the ball
            // shows the first.
            g.setClip(this.shadowX, this.shadowY, 3, 3);
            g.drawImage(ballImage, this.shadowX - 3, this.shadowY, 20);

            g.setClip(this.ballX, this.ballY, 3, 3);
            g.drawImage(ballImage, this.ballX, this.ballY, 20);
        }
    }

    /**
     * Projects the blended ball position and its ground point to pixels with fixed camera terms: x
     * = 88 + 100 × px / pz and y = 125 − 100 × py / pz. Here 819200 is 100.0, 98304 is 12.0 and
     * 204800 is 25.0, and terms multiplied by 0 add nothing.
     */
    private void computeScreenPositions()
    {
        // Example: a stepSize of 4096 (0.5) draws the ball midway between lastPos and ballPos.
        int inverse = 8192 - this.stepSize;

        int interpX = fixedMul(this.ballPos.x, this.stepSize) + fixedMul(this.lastPos.x, inverse);
        int interpY = fixedMul(this.ballPos.y, this.stepSize) + fixedMul(this.lastPos.y, inverse);
        int interpZ = fixedMul(this.ballPos.z, this.stepSize) + fixedMul(this.lastPos.z, inverse);

        // Shadow on the ground
        int groundX = fixedMul(interpX, 245760);
        int groundZ = fixedMul(interpZ, 245760);

        // The shadow point is projected from x and z only, scaled by 30.0 (245760) along with the
        // view constant, so the ball's height never moves its shadow.
        int viewZ = fixedMul(groundX, 0) + fixedMul(-8192, -2529) + fixedMul(groundZ, 7791) + fixedMul(245760, 595159);
        int projX = fixedMul(groundX, 77941) + fixedMul(groundZ, 0) + 0;
        int projY = fixedMul(groundX, 0) + fixedMul(groundZ, 24065) - 14294;

        int ratioX = fixedDiv(projX, viewZ);
        int ratioY = fixedDiv(projY, viewZ);

        int screenX = fixedMul(ratioX, 819200) - 98304 + 819200;
        int screenY = -fixedMul(ratioY, 819200) + 204800 + 819200;

        // The −1 centres the 3-pixel sprites on the projected point. Example: a ball at the origin
        // ends up at ballX 87, ballY 126.
        this.shadowX = fromFixed13(screenX) - 1;
        this.shadowY = fromFixed13(screenY) - 1;

        // Ball itself
        int ballProjX = fixedMul(interpX, 77941) + fixedMul(interpY, 0) + fixedMul(interpZ, 0) + 0;
        int ballProjY = fixedMul(interpX, 0) + fixedMul(interpY, 74133) + fixedMul(interpZ, 24065) - 14294;
        int ballViewZ = fixedMul(interpX, 0) + fixedMul(interpY, -2529) + fixedMul(interpZ, 7791) + 595159;

        int ballRatioX = fixedDiv(ballProjX, ballViewZ);
        int ballRatioY = fixedDiv(ballProjY, ballViewZ);

        int ballScreenX = fixedMul(ballRatioX, 819200) - 98304 + 819200;
        int ballScreenY = -fixedMul(ballRatioY, 819200) + 204800 + 819200;

        this.ballX = fromFixed13(ballScreenX) - 1;
        this.ballY = fromFixed13(ballScreenY) - 1;
    }

    /**
     * Fixed-point dot product; each term truncates on its own.
     */
    private static int dotProduct(Vector3 vec1, Vector3 vec2)
    {
        return fixedMul(vec1.x, vec2.x) + fixedMul(vec1.y, vec2.y) + fixedMul(vec1.z, vec2.z);
    }

    /**
     * Scales vec to length 1.0 in place. Every fixedMul truncates, so the result can fall slightly
     * short. Example: (3.0, 0, 4.0) has length 5.0 and becomes about (4915, 0, 6553).
     */
    private static void normalize(Vector3 vec)
    {
        int length = sqrt(fixedMul(vec.x, vec.x) + fixedMul(vec.y, vec.y) + fixedMul(vec.z, vec.z));
        if (length == 0)
        {
            vec.x = 0;
            vec.y = 0;
            vec.z = 0;
            return;
        }
        int scale = fixedDiv(8192, length);
        vec.x = fixedMul(vec.x, scale);
        vec.y = fixedMul(vec.y, scale);
        vec.z = fixedMul(vec.z, scale);
    }

    /**
     * Returns side × (value − offset), which is how far value lies past offset in the direction
     * side points. Callers take it for two positions and treat a change from above 270 to below
     * 270 as a crossing of offset. Example: side 1.0, value 20000 and offset 10000 give 10000.
     */
    private static int crossTerm(int value, int side, int offset)
    {
        return fixedMul(value, side) - fixedMul(side, offset);
    }

    public Match()
    {
        this.shotDirection = new Vector3();
        this.tmpA = new Vector3();
        this.tmpB = new Vector3();
        this.focus = new Vector3();
        this.inFlight = false;
        // The ball starts at x 0, height 15155 (about 1.85) and z 98304 (12.0), with lastPos and
        // anchorPos equal, so nothing is crossed at first.
        this.ballPos = new Vector3(0, 15155, 98304);
        this.lastPos = new Vector3(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.anchorPos = new Vector3(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.delta = new Vector3(0, 0, 0);
        this.velocity = new Vector3(0, 0, 0);
        this.direction = new Vector3(0, 0, 0);
        this.depths = new int[6];
        this.drawOrder = new int[6];
        // Screen positions can be computed before the tables and players exist, because only ball
        // fields are read.
        this.computeScreenPositions();
        this.initTables();

        this.players = new MatchState[4];
        this.players[0] = new MatchState();
        this.players[1] = new MatchState();
        this.players[2] = new MatchState();
        this.players[3] = new MatchState();
        // sortByDepth reads every player's position, so it has to come after the four states are
        // created.
        this.sortByDepth();

        this.rng = new Random(System.currentTimeMillis());
    }

    /**
     * Drops the players, the shared images and the vectors. Afterwards update and paint would
     * reach null fields, and the static images are cleared for every instance.
     */
    public final void release()
    {
        if (null != this.players)
        {
            // Each player's own references are released before its slot is cleared.
            for (int i = this.players.length - 1; i >= 0; i--)
            {
                this.players[i].releaseRefs();
                this.players[i] = null;
            }
            this.players = null;
        }
        ballImage = null;
        playerImage = null;
        shadowImage = null;
        opponentImage = null;
        courtImage = null;
        standsImage = null;
        grassImage = null;
        clayImage = null;
        aceImage = null;
        hardImage = null;
        grassStandsImage = null;
        clayStandsImage = null;
        aceStandsImage = null;
        hardStandsImage = null;

        this.anchorPos = null;
        this.ballPos = null;
        this.lastPos = null;
        this.velocity = null;
        this.direction = null;
        this.shotDirection = null;
        this.delta = null;
        this.frameMapA = null;
        this.frameMapB = null;
        this.rng = null;
        this.tmpA = null;
        this.tmpB = null;
        this.focus = null;
    }

    /**
     * Places everyone for the next point and arms the serve. server 0 means the human's side
     * serves and any other value means the far side; reverse swaps the server's side between 4 and
     * 5 first.
     */
    public final void setupServe(int playerGames, int opponentGames, int server, boolean reverse)
    {
        int playerIndex = 0;
        int partnerIndex = 1;

        if (server == 0)
        {
            // In doubles, when the total number of games leaves remainder 2 modulo 4, the partner
            // serves. Example: at 1–1 the total 2 gives the partner the serve; at 2–2 the total 4
            // gives it to the human.
            if (this.doubles && (playerGames + opponentGames) % 4 == 2)
            {
                playerIndex = 1;
                partnerIndex = 0;
            }

            if (reverse)
            {
                this.players[playerIndex].side = (this.players[playerIndex].side == 4) ? (byte) 5 : (byte) 4;

                // When the partner serves, player 0's side flips along with the partner's.
                if (playerIndex == 1)
                {
                    this.players[0].side = (this.players[0].side == 4) ? (byte) 5 : (byte) 4;
                }
            }

            // sideSign is +1.0 for side 4 and −1.0 for side 5, and it mirrors every x placement
            // below.
            int sideSign = (this.players[playerIndex].side == 4) ? 8192 : -8192;
            this.setPlayerPos(fixedMul(sideSign, 6553), -102400, playerIndex);

            if (this.doubles)
            {
                this.leaderA = (byte) playerIndex;
                // In doubles the server stands farther out, at 1.8 instead of 0.8, and the partner
                // stands at −9.0 depth, 3.2 across on the other side of centre.
                this.setPlayerPos(fixedMul(sideSign, 14745), -102400, playerIndex);
                this.setPlayerPos(fixedMul(sideSign, -26215), -73728, partnerIndex);

                // Which far player faces the server depends on player 0's side.
                if (this.players[0].side == 4)
                {
                    this.setPlayerPos(fixedMul(sideSign, -30310), 102400, 2);
                    this.setPlayerPos(fixedMul(sideSign, 27034), 73728, 3);
                }
                else
                {
                    this.setPlayerPos(fixedMul(sideSign, -30310), 102400, 3);
                    this.setPlayerPos(fixedMul(sideSign, 27034), 73728, 2);
                }

                // State 3 is the rally state, in which players wait for the ball.
                this.players[3].state = 3;
                this.players[partnerIndex].state = 3;
            }
            else
            {
                this.setPlayerPos(fixedMul(sideSign, -22118), 102400, 2);
            }

            // The aim point starts 2496 (about 0.3) across the centre from the server and 5.0 into
            // the far half, at one end of sweepAim's range.
            this.focus.set(fixedMul(sideSign, -2496), 0, 40960);

            // The ball is parked 100.0 to the side until the toss moves it to the server.
            this.setBallPosition(-819200, 15155, -98304, true);

            // The human server waits in aiming state 5. A partner server starts the computer's
            // walk-up in state 6, with the phase counter reset.
            if (playerIndex == 0)
            {
                this.players[playerIndex].state = 5;
            }

            else
            {
                this.players[playerIndex].state = 6;
                this.phase = 0;
                this.nextPhase = (byte) this.randomRange(1, 1);
            }

            this.players[2].state = 3;
            this.aimStep = 4096;
        }
        else
        {
            if (reverse)
            {
                // Only player 2 serves for the far side here.
                this.players[2].side = (this.players[2].side == 4) ? (byte) 5 : (byte) 4;
            }

            int sideSign = (this.players[2].side == 4) ? 8192 : -8192;

            if (this.doubles)
            {
                this.leaderB = 2;

                if (this.players[2].side == 5)
                {
                    this.setPlayerPos(fixedMul(sideSign, -9831), -73728, 0);
                    this.setPlayerPos(fixedMul(sideSign, 28672), -102400, 1);
                }

                else
                {
                    this.setPlayerPos(fixedMul(sideSign, 28672), -102400, 0);
                    this.setPlayerPos(fixedMul(sideSign, -9831), -73728, 1);
                }

                this.setPlayerPos(fixedMul(sideSign, -13926), 102400, 2);
                this.setPlayerPos(fixedMul(sideSign, 18842), 73728, 3);

                this.players[3].state = 3;
                this.players[1].state = 3;
            }
            else
            {
                this.setPlayerPos(fixedMul(sideSign, 20480), -102400, 0);
                this.setPlayerPos(fixedMul(sideSign, -22118), 102400, 2);
            }

            // updateComputer state 5 replaces this focus before the far side serves.
            this.focus.set(fixedMul(sideSign, 2496), 0, 40960);

            this.setBallPosition(-819200, 15155, 98304, true);
            this.players[2].state = 6;
            this.players[0].state = 3;
            this.phase = 0;
            this.nextPhase = (byte) this.randomRange(1, 1);
        }

        // Everyone takes a standing pose in static mode 0, which advanceAnimation leaves alone.
        int opponentIndex = (server == 0) ? 2 : 0;

        if (server == 0)
        {
            if (playerIndex == 0)
            {
                this.setAnim(18, 0, false, server);
            }
            else
            {
                this.setAnim(16, 0, false, server);
            }

            this.setAnim(9, 0, false, opponentIndex);
        }
        else
        {
            this.setAnim(29, 0, false, server);
            this.setAnim(16, 0, false, opponentIndex);
        }

        if (this.doubles)
        {
            this.setAnim(9, 0, false, 3);

            if (playerIndex == 1)
            {
                this.setAnim(18, 0, false, 1);
            }
            else
            {
                this.setAnim(16, 0, false, 1);
            }
        }

        // Rebuilds shotDirection from focus without moving the aim.
        this.shiftAim(0);
        this.shotPending = false;
        this.lobRequested = false;
        this.dropRequested = false;
        // Every point starts the computer in positioning mode 1; planShot may switch it.
        this.aiMode = 1;
        // Setting ready keeps chooseCourtPosition from running before these players have hit.
        this.players[2].ready = true;
        this.players[3].ready = true;
        this.players[1].ready = true;

        // The ball waits, motionless and outside a flight, until the toss.
        this.inFlight = false;
        this.anchorPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.velocity.set(0, 0, 0);
    }

    /**
     * Sets the human's reach box for tryHit to 1.4 across, 4.0 up and 1.0 ahead, and the public
     * step sizes to 3.8 and 5.0.
     */
    public final void setSkill(byte skill)
    {
        this.horizontalStep = 31129;
        this.verticalStep = 40960;
        this.marginX = 11468;
        this.marginY = 32768;
        this.marginZ = 8192;
    }

    /**
     * Sets the computer's tuning for levels 2 to 6; any other value, 1 included, gets the level 1
     * set. The shared part gives a lateral hit range of 1.1, a height limit of 4.5 and a walk step
     * of 0.05 per substep.
     */
    public final void setDifficulty(byte diff)
    {
        this.hitRange = 9011;
        this.trackLimitY = 36864;
        this.moveStep = 409;

        // Higher levels react sooner (waitMs goes from 400 down to 250), serve harder, lob and
        // drop more often, and play deeper and wider. The chances are compared with a 0 to 10
        // draw, so a dropShotChance of 2 fires on 2 of 11 draws.
        switch (diff)
        {
            case 2:
                this.level = 2;
                this.strongServeReturn = 6;
                this.servePower = 3;
                this.lobChance = 5;
                this.waitMs = 400;
                this.wideMode = 1;
                this.dropShotChance = 2;
                this.depthSkill = 9;
                this.aimSkill = 3;
                break;

            case 3:
                this.level = 3;
                this.strongServeReturn = 7;
                this.servePower = 5;
                this.lobChance = 6;
                this.waitMs = 350;
                this.wideMode = 2;
                this.dropShotChance = 2;
                this.depthSkill = 9;
                this.aimSkill = 5;
                break;

            case 4:
                this.level = 4;
                this.strongServeReturn = 7;
                this.servePower = 5;
                this.lobChance = 7;
                this.waitMs = 350;
                this.wideMode = 2;
                this.dropShotChance = 3;
                this.depthSkill = 10;
                this.aimSkill = 6;
                break;

            case 5:
                this.level = 5;
                this.strongServeReturn = 8;
                this.servePower = 10;
                this.lobChance = 8;
                this.waitMs = 300;
                this.wideMode = 3;
                this.dropShotChance = 3;
                this.depthSkill = 10;
                this.aimSkill = 7;
                break;

            case 6:
                this.level = 6;
                this.strongServeReturn = 9;
                this.servePower = 10;
                this.lobChance = 9;
                this.waitMs = 250;
                this.wideMode = 3;
                this.dropShotChance = 3;
                this.depthSkill = 10;
                this.aimSkill = 8;
                break;

            default:
                this.level = 1;
                this.strongServeReturn = 6;
                this.servePower = 3;
                this.lobChance = 5;
                this.waitMs = 400;
                this.wideMode = 1;
                this.dropShotChance = 0;
                this.depthSkill = 8;
                this.aimSkill = 2;
                break;
        }
    }

    /**
     * Returns an int from min to max inclusive. The remainder of nextInt by the range size lies
     * strictly between minus and plus that size, so its absolute value runs from 0 to size − 1.
     * With min equal to max it always returns min.
     */
    public final int randomRange(int min, int max)
    {
        return min + (Math.abs(this.rng.nextInt() % (max - min + 1)));
    }

    /**
     * Runs one frame. Each substep moves the ball before the players, so the hit tests see the new
     * ball position; after the substeps come the drawing blend, the animations and the depth
     * order.
     */
    public final void update(int elapsed, boolean pointLive)
    {
        this.pointLive = pointLive;
        // swingRate converts the elapsed milliseconds to seconds in fixed point; 50 ms gives 409
        // (0.05). Only sweepAim uses it.
        int swingRate = fixedDiv(elapsed << 13, 8192000);
        // The accumulator grows by a fixed 409 per call, not by elapsed time, so ball and player
        // speeds depend on how often update runs.
        this.frameAccum += 409;

        while (this.frameAccum >= 81)
        {
            this.updateBall(this.pointLive);
            this.updatePlayer(swingRate);
            this.updateComputer(2);

            // The partners only act in doubles; player 2 always acts.
            if (this.doubles)
            {
                this.updateComputer(3);
                this.updateComputer(1);
            }

            this.frameAccum -= 81;
        }

        // The leftover after the loop, 0 to 80, becomes a blend weight from 0 to 1. Example: a
        // leftover of 4 gives 404, drawing the ball about 5 percent of the way from lastPos to
        // ballPos.
        this.stepSize = fixedDiv(this.frameAccum, 81);
        this.computeScreenPositions();
        this.advanceAnimation();
        this.sortByDepth();
    }

    // Orders the drawable objects by depth, farthest first
    private void sortByDepth()
    {
        // Each drawable's depth is its z. Id 5 sits at 0, so it is drawn after everything at
        // positive z and before everything at negative z.
        this.depths[0] = this.players[2].position.z;
        this.drawOrder[0] = 2;
        this.depths[1] = this.players[3].position.z;
        this.drawOrder[1] = 3;
        this.depths[2] = 0;
        this.drawOrder[2] = 5;
        this.depths[3] = this.players[1].position.z;
        this.drawOrder[3] = 1;
        this.depths[4] = this.ballPos.z;
        this.drawOrder[4] = 4;
        this.depths[5] = this.players[0].position.z;
        this.drawOrder[5] = 0;

        // Selection sort into descending depth, so the farthest object (largest z) is painted
        // first. The XOR swap needs two different indices, which the max > i test guarantees.
        for (int i = 0; i < 6; i++)
        {
            int max = i;

            for (int j = i + 1; j < 6; j++)
            {
                if (this.depths[j] > this.depths[max])
                {
                    max = j;
                }
            }

            if (max > i)
            {
                this.depths[max] ^= this.depths[i];
                this.depths[i] ^= this.depths[max];
                this.depths[max] ^= this.depths[i];

                this.drawOrder[max] ^= this.drawOrder[i];
                this.drawOrder[i] ^= this.drawOrder[max];
                this.drawOrder[max] ^= this.drawOrder[i];
            }
        }
    }

    /**
     * Runs the human's state machine for one substep: −5 runs the serve meter, 0 tosses, 1 waits
     * for the toss to fall, 2 strikes the serve, 3 waits and turns a swing request into a chase, 4
     * chases and swings, 5 sweeps the aim and 8 holds still.
     */
    private void updatePlayer(int swingRate)
    {
        switch (this.players[0].state)
        {
            case -5:
            {
                // Each substep the meter speed grows by acceleration × 81, and the level moves by
                // speed × 81 in the acceleration's direction. Example: from rest, with
                // acceleration 150.0, the speed is 12150 and the step 120, so the level passes
                // 204800 after about 58 substeps.
                this.powerSpeed += fixedMul(this.powerAcceleration, 81);
                int step = fixedMul(this.powerSpeed, 81);

                this.powerLevel += (this.powerAcceleration > 0) ? step : -step;

                // Once the speed of a falling meter reaches zero, the level is pinned at 0.
                if (this.powerSpeed <= 0)
                {
                    this.powerLevel = 0;
                }

                // Inside (0, 204800] the meter keeps moving. At either end the acceleration
                // reverses, so the level swings up and down until serve is pressed again.
                if (this.powerLevel <= 204800 && this.powerLevel > 0)
                {
                    break;
                }

                this.powerAcceleration = -this.powerAcceleration;
                return;
            }
            case 0:
            {
                this.tossBall(0);
                return;
            }
            case 1:
            {
                // The strike starts once the toss is falling and is at or below 27466 (about
                // 3.35).
                if (this.lastPos.y > this.ballPos.y && this.ballPos.y <= 27466)
                {
                    this.players[0].state = 2;
                    this.setAnim(0, 2, false, 0);
                    return;
                }
                break;
            }
            case 2:
            {
                // The ball is struck only after the serve animation passes frame 1. It is pinned
                // at the strike height with no vertical speed, so launch starts from a known
                // point.
                if (this.players[0].frame > 1)
                {
                    GameCanvas.playHitSound();
                    this.velocity.y = 0;
                    this.ballPos.y = 27466;

                    // The serve aims from the ball toward focus at height 12288 (1.5), normalized
                    // so that power alone sets the speed.
                    this.shotDirection.set(this.focus.x - this.ballPos.x, 12288 - this.ballPos.y,
                        this.focus.z - this.ballPos.z);
                    normalize(this.shotDirection);

                    // Map the held power into the launch strength range
                    this.powerLevel = fixedMul(98304, fixedDiv(this.powerLevel, 204800)) + 147456;

                    // Above 27.0, the top quarter of the meter, the computer may fail to return
                    // the serve.
                    if (this.powerLevel > 221184)
                    {
                        this.overPower = true;
                    }

                    this.launch(this.shotDirection, this.powerLevel, 0, 0);

                    // The receiver facing the server's side predicts the landing and starts
                    // moving; in singles that is always player 2.
                    if (this.doubles)
                    {
                        this.setTargetFromBall(this.players[0].side == 4 ? 2 : 3);
                    }
                    else
                    {
                        this.setTargetFromBall(2);
                    }

                    this.players[0].state = 3;
                    return;
                }
                break;
            }
            case 3:
            {
                // A pending swing starts a chase once the ball is within 5.0 in depth. crossX
                // blends ballPos with the point at 100.0 × the unit travel direction, at the ratio
                // where their depths straddle the player's.
                if ((this.shotPending || this.lobRequested || this.dropRequested)
                    && Math.abs(this.players[0].position.z - this.ballPos.z) <= 40960)
                {
                    this.delta.x = this.ballPos.x - this.lastPos.x;
                    this.delta.y = this.ballPos.y - this.lastPos.y;
                    this.delta.z = this.ballPos.z - this.lastPos.z;
                    normalize(this.delta);
                    this.delta.x = fixedMul(this.delta.x, 819200);
                    this.delta.z = fixedMul(this.delta.z, 819200);

                    int before = crossTerm(this.ballPos.z, 8192, this.players[0].position.z);
                    int after = crossTerm(this.delta.z, 8192, this.players[0].position.z);
                    int ratio = fixedDiv(before - 270, before - after);
                    int remainder = 8192 - ratio;
                    int crossX = fixedMul(remainder, this.ballPos.x) + fixedMul(ratio, this.delta.x);

                    // If that crossing is within 2.0 across and still ahead of the player, the
                    // player side-steps with anim 30. The target is 1.2 beside the crossing, on
                    // the side the player already occupies.
                    if (Math.abs(crossX - this.players[0].position.x) < 16384)
                    {
                        if (before > 270 && after < 270)
                        {
                            this.setAnim(30, 2, true, 0);

                            if (crossX <= this.players[0].position.x)
                            {
                                this.players[0].target.x = crossX + 9830;
                            }
                            else
                            {
                                this.players[0].target.x = crossX - 9830;
                            }
                        }
                        else
                        {
                            // Otherwise the chase flag is cleared and moveTime restarts, though
                            // state 4 still runs the swing test.
                            this.movingToBall = false;
                            this.players[0].moveTime = System.currentTimeMillis();
                        }
                    }
                    else
                    {
                        this.movingToBall = false;
                    }

                    this.players[0].state = 4;
                }

                boolean finished = false;

                // Anims 0, 6 and 11 are the strokes; once one has played all its frames, the swing
                // request is spent.
                switch (this.players[0].anim)
                {
                    case 0:
                    case 6:
                    case 11:
                    {
                        if (this.players[0].frame >= this.frameCount(this.players[0].anim))
                        {
                            finished = true;
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // In doubles, a ball heading to the far half also ends the request.
                if (this.doubles && this.direction.z > 0)
                {
                    finished = true;
                }

                if (finished)
                {
                    this.shotPending = false;
                    this.movingToBall = false;
                    this.lobRequested = false;
                    this.dropRequested = false;
                    // The side limits go back to plus or minus 43417 (about 5.3).
                    this.limitLeft = -43417;
                    this.limitRight = 43417;
                    return;
                }
                break;
            }
            case 4:
            {
                // In doubles the chase is dropped as soon as the ball heads to the far half,
                // returning to state 3 and the standing pose.
                if (this.doubles && this.direction.z > 0)
                {
                    this.shotPending = false;
                    this.movingToBall = false;
                    this.lobRequested = false;
                    this.dropRequested = false;
                    this.limitLeft = -43417;
                    this.limitRight = 43417;
                    this.players[0].state = 3;
                    this.setAnim(16, 0, false, 0);
                    return;
                }

                int distance = Math.abs(this.players[0].position.z - this.ballPos.z);

                // Nothing can be played after the second bounce.
                if (this.bounces < 2)
                {
                    // Within marginZ + 1.5 in depth the stroke starts. chooseStroke picks it in
                    // mode 0, and setAnim restarts the same anim in timed mode 2, which is not
                    // skipped because the mode differs. A stroke already on its last frame gives
                    // up instead.
                    if (distance <= (this.marginZ + 12288))
                    {
                        byte anim = this.players[0].anim;

                        if (anim != 6 && anim != 11 && anim != 0)
                        {
                            this.chooseStroke(0);
                            this.setAnim(this.players[0].anim, 2, false, 0);
                            this.movingToBall = false;
                        }
                        else if (this.players[0].frame >= this.frameCount(this.players[0].anim) - 1)
                        {
                            this.shotPending = false;
                            this.movingToBall = false;
                            this.lobRequested = false;
                            this.dropRequested = false;
                            this.limitLeft = -43417;
                            this.limitRight = 43417;
                            this.players[0].state = 3;
                            return;
                        }
                    }

                    // Within marginZ, tryHit tests the hit on every substep until it launches.
                    if (distance <= this.marginZ)
                    {
                        this.tryHit(this.players[0].position, this.ballPos, 0);
                    }

                    // steerTowardTarget returns true on arrival, which ends the chase in the
                    // standing pose.
                    if (this.movingToBall && this.steerTowardTarget(0))
                    {
                        this.setAnim(16, 0, false, 0);
                        this.movingToBall = false;
                        this.players[0].moveTime = System.currentTimeMillis();
                    }
                }

                break;
            }
            case 5:
            {
                // The aim sweep gets the whole update's swingRate on every substep.
                this.sweepAim(swingRate);
                return;
            }

            case 8:
            {
                return;
            }

            default:
                break;
        }
    }

    /**
     * Moves the human's serve aim back and forth across while playerServing is set. Example: at
     * rate 409 each substep moves focus.x by 204.
     */
    private void sweepAim(int rate)
    {
        if (GameCanvas.playerServing)
        {
            // From side 4 the aim runs between −2496 and −24969 (about −0.3 to −3.05), and side 5
            // mirrors that on the positive side. aimStep flips sign only after an end is reached,
            // so the aim can pass an end by up to one step.
            if (this.players[0].side == 4)
            {
                this.focus.x -= fixedMul(this.aimStep, rate);

                if (this.focus.x <= -24969)
                {
                    this.aimStep = -4096;
                }

                else if (this.focus.x >= -2496)
                {
                    this.aimStep = 4096;
                }
            }

            else
            {
                this.focus.x += fixedMul(this.aimStep, rate);

                if (this.focus.x >= 24969)
                {
                    this.aimStep = -4096;
                }

                else if (this.focus.x <= 2496)
                {
                    this.aimStep = 4096;
                }
            }
        }
    }

    /**
     * Moves the aim point sideways by offset and rebuilds the unnormalized shotDirection from the
     * ball toward it.
     */
    public final void shiftAim(int offset)
    {
        this.focus.x += offset;
        this.shotDirection.set(this.focus.x - this.ballPos.x,
            this.focus.y - this.ballPos.y,
            this.focus.z - this.ballPos.z);
    }

    /**
     * Works as two presses. The first starts the meter from zero in state −5; the second, while
     * the meter runs, sets state 0, so the next substep tosses with the current level.
     */
    public final void serve(int i)
    {
        if (this.players[i].state == -5)
        {
            this.players[i].state = 0;
            return;
        }
        this.powerSpeed = 0;
        this.powerAcceleration = 1228800;
        this.powerLevel = 0;
        this.players[i].state = -5;
    }

    /**
     * Moves the ball to the server's x, keeping its height and depth, and throws it straight up at
     * 54932 (about 6.7). Players 0 and 1 use toss anim 0 and the others anim 14.
     */
    private void tossBall(int id)
    {
        if (id != 0 && id != 1)
        {
            this.setAnim(14, 0, false, id);
        }
        else
        {
            this.setAnim(0, 0, false, id);
        }

        this.setBallPosition(this.players[id].position.x,
            this.ballPos.y,
            this.ballPos.z, true);
        this.velocity.y = 54932;
        this.anchorPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.inFlight = true;
        this.players[id].state = 1;
    }

    /**
     * Picks an overhead, a stroke for a crossing at or beyond the player's x, or one for a
     * crossing short of it, in static mode 0. It only acts for a player the ball is heading
     * toward.
     */
    private void chooseStroke(int i)
    {
        boolean nearSide = ((i == 0 || i == 1) && this.direction.z < 0);
        boolean farSide = ((i == 2 || i == 3) && this.direction.z > 0);

        if (!nearSide && !farSide)
        {
            return;
        }

        // crossX blends ballPos with the point at 100.0 × the unit direction, at the ratio where
        // their depths straddle the player's.
        this.tmpB.set(this.direction.x, this.direction.y, this.direction.z);
        this.tmpB.x = fixedMul(this.tmpB.x, 819200);
        this.tmpB.y = 8192;
        this.tmpB.z = fixedMul(this.tmpB.z, 819200);
        int sideSign = nearSide ? 8192 : -8192;
        int before = crossTerm(this.ballPos.z, sideSign, this.players[i].position.z);
        int ratio = fixedDiv(before - 270, before - crossTerm(this.tmpB.z, sideSign, this.players[i].position.z));
        int remainder = 8192 - ratio;
        int crossX = fixedMul(remainder, this.ballPos.x) + fixedMul(ratio, this.tmpB.x);

        // Balls above 24576 (3.0) get the overhead, anim 0.
        if (this.ballPos.y > 24576)
        {
            this.setAnim(0, 0, false, i);
            return;
        }

        // Near players use anim 6 when the ball passes at or beyond their x and 11 when it passes
        // short of it; far players use the reverse.
        if (crossX >= this.players[i].position.x)
        {
            if (nearSide)
            {
                this.setAnim(6, 0, false, i);
                return;
            }

            this.setAnim(11, 0, false, i);
            return;
        }

        if (nearSide)
        {
            this.setAnim(11, 0, false, i);
            return;
        }

        this.setAnim(6, 0, false, i);
    }

    /**
     * Handles the human's swing request. It is ignored while the ball heads to the far half or is
     * more than 18.0 away in depth. Otherwise it records lob or drop, clears the held aim and sets
     * the chase target where the blended path meets the human's depth.
     */
    public final void hit(boolean lobRequested, boolean dropRequested)
    {
        if (this.direction.z >= 0)
        {
            return;
        }

        if (this.direction.z < 0 && Math.abs(this.ballPos.z - this.players[0].position.z) > 147456)
        {
            return;
        }

        this.setAnim(16, 0, false, 0);
        this.shotPending = true;
        this.movingToBall = true;
        this.lobRequested = lobRequested;
        this.dropRequested = dropRequested;
        // holdFinished with heldMove 0 means tryHit starts from no held direction.
        this.players[0].holdFinished = true;
        this.players[0].holdTime = -1L;
        this.players[0].heldMove = 0;
        this.delta.x = this.ballPos.x - this.lastPos.x;
        this.delta.y = this.ballPos.y - this.lastPos.y;
        this.delta.z = this.ballPos.z - this.lastPos.z;
        normalize(this.delta);
        this.delta.x = fixedMul(this.delta.x, 819200);
        this.delta.z = fixedMul(this.delta.z, 819200);

        int before = crossTerm(this.ballPos.z, 8192, this.players[0].position.z);
        int ratio = fixedDiv(before - 270, before - crossTerm(this.delta.z, 8192, this.players[0].position.z));
        int remainder = 8192 - ratio;
        this.players[0].target.x = fixedMul(remainder, this.ballPos.x)
            + fixedMul(ratio, this.delta.x);
        this.players[0].target.z = fixedMul(remainder, this.ballPos.z)
            + fixedMul(ratio, this.delta.z);
        // The side limit toward the target becomes the target itself; the other limit stays at
        // plus or minus 43417.
        this.limitLeft = this.players[0].target.x < this.players[0].position.x ?
            this.players[0].target.x : -43417;

        this.limitRight = this.players[0].target.x > this.players[0].position.x ?
            this.players[0].target.x : 43417;
    }

    /**
     * Tests whether the ball is inside the player's reach box and, if it is, builds and launches
     * the shot; it returns whether the ball was in reach. The player's depth zone sets the forward
     * part, the contact height or the lob and drop requests set lift and power, and a held
     * direction or a random target sets the aim.
     */
    private boolean tryHit(Vector3 vec, Vector3 ball, int i)
    {
        if (this.bounces >= 2)
        {
            return false;
        }

        // In doubles, until a return has been counted, player 0 may not return while
        // players[2].side is 5, and player 1 may not while it is 4.
        if (this.doubles && returnCount == 0)
        {
            if (i == 0 && this.players[2].side == 5)
            {
                return false;
            }
            if (i == 1 && this.players[2].side == 4)
            {
                return false;
            }
        }

        int spin = 0;
        int aimX = 0;
        int aimRight = 0;
        int aimLeft = 0;
        int minX = vec.x - this.marginX;
        int maxX = vec.x + this.marginX;
        int maxY = vec.y + this.marginY;
        boolean inReach;

        // Far players need the ball 0.5 to marginZ in front of them toward negative z; near
        // players need the same toward positive z. The ball must also be within marginX across and
        // no higher than marginY above the player. Example with setSkill's values, for a near
        // player at z −12.0: the ball must be between −11.5 and −11.0.
        if (i != 0 && i != 1)
        {
            int nearZ = vec.z - 4096;
            int farZ = vec.z - this.marginZ;
            inReach = ball.x >= minX && ball.x <= maxX && ball.y <= maxY && ball.z >= farZ && ball.z <= nearZ;
        }
        else
        {
            int nearZ = vec.z + 4096;
            int farZ = vec.z + this.marginZ;
            inReach = ball.x >= minX && ball.x <= maxX && ball.y <= maxY && ball.z >= nearZ && ball.z <= farZ;
        }

        if (!inReach)
        {
            return false;
        }

        int courtEdge = this.doubles ? 36741 : 25518;
        int aimDir = this.players[i].heldMove;
        long aimTime = this.players[i].holdTime;

        if (aimDir != 0)
        {
            // While the hold is unfinished and holdTime is above 5000, holdTime is a start
            // timestamp and is turned into an elapsed time; otherwise it is used as is. Either way
            // it is clamped to 0–700 ms.
            if (!this.players[i].holdFinished && aimTime > 5000L)
            {
                aimTime = System.currentTimeMillis() - aimTime;
            }

            int heldMs = (int) aimTime;
            int clampedMs = heldMs < 0 ? 0 : heldMs > 700 ? 700 : heldMs;
            int rightAbs;
            int leftAbs;

            // The x parts of unit vectors from the player to the two corners at courtEdge, 97361
            // deep, give the widest aim each way. Far players use the opposite corners, with right
            // and left swapped.
            if (i <= 1)
            {
                this.tmpB.x = courtEdge - vec.x;
                this.tmpB.y = 8192;
                this.tmpB.z = 97361 - vec.z;
                normalize(this.tmpB);
                rightAbs = Math.abs(this.tmpB.x);
                this.tmpB.x = -courtEdge - vec.x;
                this.tmpB.y = 8192;
                this.tmpB.z = 97361 - vec.z;
                normalize(this.tmpB);
                leftAbs = Math.abs(this.tmpB.x);
            }
            else
            {
                this.tmpB.x = -courtEdge - vec.x;
                this.tmpB.y = 8192;
                this.tmpB.z = -97361 - vec.z;
                normalize(this.tmpB);
                rightAbs = Math.abs(this.tmpB.x);
                this.tmpB.x = courtEdge - vec.x;
                this.tmpB.y = 8192;
                this.tmpB.z = -97361 - vec.z;
                normalize(this.tmpB);
                leftAbs = Math.abs(this.tmpB.x);
            }

            // holdFactor is the held time over 700 ms (5734400 is 700.0), so a 350 ms hold aims
            // halfway to the corner and 700 ms or more aims fully.
            int holdFactor = Math.abs(fixedDiv(clampedMs * 8192, 5734400));
            aimRight = fixedMul(rightAbs, holdFactor);
            aimLeft = fixedMul(leftAbs, holdFactor);
        }
        else
        {
            // With no held direction, the shot aims at a random point 1.48 to 1.98 from centre on
            // the player's own half, using the lateral part of the unit vector toward it.
            int randomOffset = this.randomRange(150, 200);
            int targetX = fixedMul(randomOffset << 13, 81);

            if (vec.x < 0)
            {
                targetX = -targetX;
            }

            this.tmpB.x = targetX - vec.x;
            this.tmpB.y = 8192;
            this.tmpB.z = 97361 - vec.z;
            normalize(this.tmpB);
            int lateral = Math.abs(this.tmpB.x);
            aimX = vec.x < 0 ? lateral : -lateral;
        }

        int depth = Math.abs(vec.z);
        boolean lob = this.lobRequested;
        boolean drop = this.dropRequested;
        int forward;
        int zone;

        // Depth zones: beyond 82386 (about 10.06) is zone 1, from 44236 (5.4) up to it is zone 2,
        // and everything else is zone 3; a depth of exactly 82386 falls into zone 3. Example: zone
        // 1 at depth 12.5 has a depth factor of 5076, so forward is 574 × 0.62 + 6389 = 6744.
        if (depth > 82386)
        {
            forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(vec.z), 32302)) + 6389;
            spin = this.randomRange(500, 1000);
            zone = 1;
        }
        else if (depth < 82386 && depth >= 44236)
        {
            forward = fixedMul(328, 8192 - fixedDiv(82386 - Math.abs(vec.z), 38150)) + 5242;
            spin = this.randomRange(500, 1000);
            zone = 2;
        }
        else
        {
            // At the net, a ball above 12484 (about 1.52) is hit flat with forward 6963 and no
            // spin; a lower volley gets more forward and more spin the lower the ball.
            if (ball.y > 12484)
            {
                forward = 6963;
            }
            else
            {
                forward = fixedMul(410, 8192 - fixedDiv(Math.abs(ball.y), 12484)) + 4505;
                spin = this.randomRange(1000, 1500);
            }
            zone = 3;
        }

        int lift;
        int power;

        // Lob and drop requests replace lift, forward, power and spin, with low fixed powers of
        // 9.0 to 11.0, and mark the shot for the soft bounce in updateFlight.
        if (lob)
        {
            this.lobShot = true;

            if (depth > 82386)
            {
                lift = fixedMul(410, 8192 - fixedDiv(Math.abs(ball.y), 12484)) + 3276;
                forward = 5324;
                power = 90112;
                spin = 3000;
            }
            else if (depth < 82386 && depth > 44236)
            {
                lift = 4096;
                forward = 5324;
                power = 90112;
                spin = 1500;
            }
            else
            {
                lift = 3276;
                forward = 3276;
                power = 90112;
                spin = 4000;
            }
        }
        else if (drop)
        {
            this.dropShot = true;

            if (depth > 82386)
            {
                int factor = 8192 - fixedDiv(114688 - Math.abs(vec.z), 32302);

                if (ball.y > 8192)
                {
                    lift = fixedMul(574, factor) + 2293;
                    forward = 7782;
                    power = 73728;
                    spin = 1000;
                }
                else
                {
                    lift = fixedMul(245, factor) + 2867;
                    forward = 7782;
                    power = 73728;
                    spin = 1300;
                }
            }
            else if (depth < 82386 && depth > 44236)
            {
                int factor = 8192 - fixedDiv(82386 - Math.abs(vec.z), 38150);
                lift = fixedMul(410, factor) + 2457;
                forward = fixedMul(409, factor) + 4915;
                power = 81920;
                spin = 2000;
            }
            else
            {
                lift = 2457;
                forward = 3686;
                power = 90112;
                // The negative spin gives a negative lift coefficient, which pulls this drop down
                // sooner.
                spin = -2000;
            }
        }
        else if (ball.y <= 3745)
        {
            lift = fixedMul(164, 8192 - fixedDiv(ball.y, 3745)) + 1474;
            power = 147456;
        }
        else if (ball.y > 3745 && ball.y <= 7490)
        {
            lift = fixedMul(246, 8192 - fixedDiv(ball.y - 3745, 3745)) + 1228;
            power = zone == 1 ? 155648 : 131072;
        }
        else if (ball.y > 7490 && ball.y <= 12484)
        {
            int factor = 8192 - fixedDiv(ball.y - 7490, 4994);

            if (zone == 3)
            {
                lift = fixedMul(410, factor) + 409;
            }
            else
            {
                lift = fixedMul(573, factor) + 655;
            }

            power = 180224;
        }
        else
        {
            if (zone == 3)
            {
                lift = -819;
            }
            else if (zone == 2)
            {
                lift = 409;
            }
            else
            {
                lift = 819;
            }

            power = 196608;

            if (ball.y > 16384)
            {
                lift = -819;
            }
        }

        // A held direction overrides the aim by stroke. An overhead is driven flat and downward
        // toward the chosen corner. A forehand or backhand aims by hold time, except that a player
        // beyond courtEdge on the held side gets a small aim of 204 back toward centre. Any other
        // animation returns without launching.
        if (aimDir != 0)
        {
            switch (this.players[i].anim)
            {
                case 0:
                    aimX = aimDir == 2 ? aimRight : -aimLeft;
                    lift = -1228;
                    forward = 7372;
                    break;

                case 6:
                case 11:
                    if (vec.x > courtEdge && aimDir == 2)
                    {
                        aimX = -204;
                        break;
                    }
                    if (vec.x < -courtEdge && aimDir == 1)
                    {
                        aimX = 204;
                        break;
                    }
                    aimX = aimDir == 2 ? aimRight : -aimLeft;
                    break;

                default:
                    return inReach;
            }
        }

        // The aim is clamped to plus or minus 1638 (0.2) across. spin × 8192 makes launch's angle
        // 857 × spin.
        if (power > 0)
        {
            int clampedX = aimX < -1638 ? -1638 : aimX > 1638 ? 1638 : aimX;
            this.shotDirection.set(clampedX, lift, forward);
            GameCanvas.playHitSound();
            this.launch(this.shotDirection, power, 0, spin * 8192);
            this.players[i].state = 3;
            this.shotPending = false;
            this.lobRequested = false;
            this.dropRequested = false;

            // In doubles, whichever far player is closer to where the new path crosses their depth
            // chases it. The other shifts 3.6 to 5.4 toward, and possibly past, centre from the
            // chaser's target, clamped to plus or minus 44933, after state 11's delay. Partner 1
            // shifts the same way from the human's x.
            if (this.doubles)
            {
                this.leaderA = 0;
                this.tmpA.x = fixedMul(this.direction.x, 819200);
                this.tmpA.y = 0;
                this.tmpA.z = fixedMul(this.direction.z, 819200);

                int beforeA = crossTerm(this.ballPos.z, -8192, this.players[2].position.z);
                int ratioA = fixedDiv(beforeA - 270, beforeA - crossTerm(this.tmpA.z, -8192, this.players[2].position.z));
                int remainderA = 8192 - ratioA;
                int crossA = fixedMul(remainderA, this.ballPos.x) + fixedMul(ratioA, this.tmpA.x);
                int beforeB = crossTerm(this.ballPos.z, -8192, this.players[3].position.z);
                int ratioB = fixedDiv(beforeB - 270, beforeB - crossTerm(this.tmpA.z, -8192, this.players[3].position.z));
                int remainderB = 8192 - ratioB;
                int crossB = fixedMul(remainderB, this.ballPos.x) + fixedMul(ratioB, this.tmpA.x);
                int randomSpread = this.randomRange(3700, 5500);
                int spread = fixedMul(randomSpread << 13, 8);

                if (Math.abs(this.players[2].position.x - crossA) < Math.abs(this.players[3].position.x - crossB))
                {
                    this.setTargetFromBall(2);

                    int shifted = this.players[2].target.x < 0 ? this.players[2].target.x + spread : this.players[2].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;

                    this.players[3].target.x = clamped;
                    this.players[3].target.z = this.players[3].position.z;
                    this.players[3].state = 11;
                    this.players[3].moveTime = System.currentTimeMillis();
                }
                else
                {
                    this.setTargetFromBall(3);

                    int shifted = this.players[3].target.x < 0 ? this.players[3].target.x + spread : this.players[3].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;

                    this.players[2].target.x = clamped;
                    this.players[2].target.z = this.players[2].position.z;
                    this.players[2].state = 11;
                    this.players[2].moveTime = System.currentTimeMillis();
                }

                int partnerSpreadRandom = this.randomRange(4500, 5500);
                int partnerSpread = fixedMul(partnerSpreadRandom << 13, 8);
                int partnerShifted = this.players[0].position.x < 0 ? this.players[0].position.x + partnerSpread : this.players[0].position.x - partnerSpread;
                int partnerClamped = partnerShifted < -44933 ? -44933 : partnerShifted > 44933 ? 44933 : partnerShifted;

                this.players[1].target.x = partnerClamped;
                this.players[1].target.z = this.players[1].position.z;
                this.players[1].state = 11;
                this.players[1].moveTime = System.currentTimeMillis();
            }
            else
            {
                // In singles, player 2 predicts the landing and moves.
                this.setTargetFromBall(2);
            }
        }

        return inReach;
    }

    /**
     * Runs one computer player's state machine for a substep. It uses updatePlayer's state numbers
     * plus 6, 7 and 9 for the walk-up, 10 for moving to a chosen spot while still watching the
     * ball, and 11 for the reaction delay before moving.
     */
    private void updateComputer(int i)
    {
        switch (this.players[i].state)
        {
            case -5:
            {
                // The computer's meter only rises, toward 25.0 × (maxPower − 18.0) / 12.0, and
                // then tosses. Example: maxPower 24.0 gives a limit of 12.5. The meter only
                // affects what paintPowerMeter shows; the serve uses maxPower.
                this.powerSpeed += fixedMul(this.powerAcceleration, 81);
                this.powerLevel += fixedMul(this.powerSpeed, 81);
                int limit = fixedMul(204800, fixedDiv(this.maxPower - 147456, 98304));

                if (this.powerLevel >= limit)
                {
                    this.powerLevel = limit;
                    this.players[i].state = 0;
                }

                // When maxPower is exactly 18.0 the meter is skipped and the toss starts at once.
                if (this.maxPower == 147456)
                {
                    this.powerLevel = 0;
                    this.players[i].state = 0;
                    return;
                }

                break;
            }
            case 0:
            {
                // Same as tossBall but without a pose change; launchReady is cleared for the
                // two-stage wait in state 1.
                this.setBallPosition(this.players[i].position.x,
                    this.ballPos.y,
                    this.ballPos.z, true);

                this.anchorPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
                this.velocity.set(0, 54932, 0);
                this.flightFrames = 0;
                this.inFlight = true;
                this.players[i].state = 1;
                this.launchReady = false;
                return;
            }
            case 1:
            {
                // First waits for the toss to rise to 27466, then for it to fall back through that
                // height, so the strike does not start on the way up.
                if (!this.launchReady)
                {
                    if (this.ballPos.y >= 27466)
                    {
                        this.launchReady = true;
                        return;
                    }
                    break;
                }

                if (this.lastPos.y > this.ballPos.y && this.ballPos.y <= 27466)
                {
                    this.setAnim(0, 2, false, i);
                    // The frame clock is reset even when setAnim skipped a repeat of anim 0 in
                    // mode 2.
                    this.players[i].frameTime = System.currentTimeMillis();
                    this.players[i].state = 2;
                    return;
                }

                break;
            }
            case 2:
            {
                if (this.players[i].frame > 1)
                {
                    this.ballPos.y = 27466;
                    this.shotDirection.set(this.focus.x - this.ballPos.x, 12288 - this.ballPos.y, this.focus.z - this.ballPos.z);
                    normalize(this.shotDirection);
                    GameCanvas.playHitSound();
                    // Unlike the human, the computer serves with maxPower directly.
                    this.launch(this.shotDirection, this.maxPower, 0, 0);
                    this.inFlight = true;
                    this.players[i].state = 3;

                    // In doubles, a partner serve makes the matching far player chase. A far
                    // server on side 5 becomes leaderB and sends player 1 after the ball.
                    if (this.doubles)
                    {
                        if (i == 1)
                        {
                            this.setTargetFromBall(this.players[1].side == 4 ? 2 : 3);
                            this.leaderA = (byte) i;
                            return;
                        }

                        if (this.players[i].side == 5)
                        {
                            this.leaderB = (byte) i;
                            this.setTargetFromBall(1);
                            return;
                        }
                    }
                }

                break;
            }
            case 3:
            {
                // While the ball heads to the human's half, a far player that is not mid-stroke or
                // in an overhead picks a new court position once, when ready is false.
                if (this.velocity.z < 0 && i != 1)
                {
                    if (this.players[i].anim != 6 && this.players[i].anim != 11)
                    {
                        if (this.players[i].anim == 0)
                        {
                            return;
                        }

                        if (!this.players[i].ready)
                        {
                            this.chooseCourtPosition(i);
                            return;
                        }
                    }

                    break;
                }

                int sideSign = i == 1 ? 8192 : -8192;
                int before;
                int after;

                if (sideSign < 0)
                {
                    before = crossTerm(this.lastPos.z, sideSign, this.players[i].position.z);
                    after = crossTerm(this.ballPos.z, sideSign, this.players[i].position.z);
                }
                else
                {
                    before = crossTerm(this.lastPos.z, sideSign, this.players[i].position.z + 8192);
                    after = crossTerm(this.ballPos.z, sideSign, this.players[i].position.z + 8192);
                }

                if (before > 270 && after < 270)
                {
                    this.planShot(before, after, i);
                }

                break;
            }
            case 5:
            {
                int randomOffset = this.randomRange(5, 25);
                int focusX = fixedDiv(randomOffset << 13, 81920);

                if (this.players[i].side == 5 && i != 1)
                {
                    focusX = -focusX;
                }

                if (this.players[i].side == 4 && i == 1)
                {
                    focusX = -focusX;
                }

                int focusZ = i == 1 ? 40960 : -40960;
                this.focus.set(focusX, 0, focusZ);

                switch (this.servePower)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    {
                        this.maxPower = this.randomRange(163840, 196608);

                        if (GameCanvas.serveNumber > 1 && this.maxPower <= 172032)
                        {
                            this.maxPower = this.randomRange(180224, 196608);
                        }

                        break;
                    }

                    case 5:
                    case 6:
                    case 7:
                    {
                        this.maxPower = this.randomRange(172032, 196608);
                        break;
                    }

                    case 8:
                    case 9:
                    case 10:
                    {
                        this.maxPower = this.randomRange(180224, 229376);
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                this.powerLevel = 0;
                this.powerSpeed = 0;
                this.powerAcceleration = 1228800;
                this.players[i].state = -5;
                return;
            }
            case 6:
            {
                if (this.phase <= this.nextPhase)
                {
                    int stepX = 1;

                    if (this.players[i].side == 4 && i != 1)
                    {
                        stepX = -1;
                    }

                    if (this.players[i].side == 5 && i == 1)
                    {
                        stepX = -stepX;
                    }

                    this.players[i].target.x = toFixed13(stepX);
                    this.players[i].target.y = 0;

                    if (i == 1)
                    {
                        this.players[i].target.z = -102400;
                    }
                    else
                    {
                        this.players[i].target.z = 102400;
                    }

                    this.setAnim(26, 2, true, i);
                    this.players[i].state = 7;
                    return;
                }

                this.players[i].state = 5;

                if (i == 1)
                {
                    this.setAnim(0, 0, false, i);
                    return;
                }

                this.setAnim(14, 0, false, i);
                return;
            }
            case 7:
            {
                if (this.moveToTarget(i))
                {
                    if (i == 1)
                    {
                        this.setAnim(18, 0, false, i);
                    }
                    else
                    {
                        this.setAnim(29, 0, false, i);
                    }

                    this.animStart = System.currentTimeMillis();
                    this.players[i].state = 9;
                    return;
                }

                break;
            }
            case 8:
            {
                return;
            }
            case 9:
            {
                if (System.currentTimeMillis() - this.animStart > 150L)
                {
                    ++this.phase;
                    this.players[i].state = 6;
                    return;
                }

                break;
            }
            case 10:
            {
                if (this.moveToTarget(i))
                {
                    switch (this.players[i].anim)
                    {
                        case 15:
                        case 19:
                        case 23:
                        {
                            if (i == 1)
                            {
                                this.setAnim(16, 0, false, i);
                                break;
                            }

                            this.setAnim(9, 0, false, i);
                            break;
                        }

                        default:
                            break;
                    }

                    this.players[i].state = 3;
                }

                int sideSign = i == 1 ? 8192 : -8192;
                int before;
                int after;

                if (sideSign < 0)
                {
                    before = crossTerm(this.lastPos.z, sideSign, this.players[i].position.z);
                    after = crossTerm(this.ballPos.z, sideSign, this.players[i].position.z - 8192);
                }
                else
                {
                    before = crossTerm(this.lastPos.z, sideSign, this.players[i].position.z + 8192);
                    after = crossTerm(this.ballPos.z, sideSign, this.players[i].position.z + 16384);
                }

                if (before > 270 && after < 270)
                {
                    this.planShot(before, after, i);
                    return;
                }

                break;
            }

            case 11:
            {
                if (GameCanvas.playerServing)
                {
                    this.players[i].moveTime -= this.waitMs;
                }

                if (System.currentTimeMillis() - this.players[i].moveTime > this.waitMs)
                {
                    int distanceX = Math.abs(this.players[i].target.x - this.players[i].position.x);
                    int distanceZ = Math.abs(this.players[i].target.z - this.players[i].position.z);

                    if (distanceX < 4096 && distanceZ < 4096)
                    {
                        this.players[i].state = 3;
                        return;
                    }

                    if (distanceZ > distanceX)
                    {
                        this.setAnim(23, 2, true, i);
                    }

                    else if (i == 1)
                    {
                        if (this.players[i].target.x <= this.players[i].position.x)
                        {
                            this.setAnim(19, 2, true, i);
                        }

                        else
                        {
                            this.setAnim(15, 2, true, i);
                        }
                    }

                    else if (this.players[i].target.x <= this.players[i].position.x)
                    {
                        this.setAnim(15, 2, true, i);
                    }

                    else
                    {
                        this.setAnim(19, 2, true, i);
                    }

                    this.players[i].state = 10;
                    return;
                }

                break;
            }

            default:
                break;
        }
    }

    private boolean steerTowardTarget(int id)
    {
        Vector3 heading = new Vector3();
        heading.x = this.players[id].target.x - this.players[id].position.x;
        heading.z = this.players[id].target.z - this.players[id].position.z;

        int lengthSquared = fixedMul(heading.x, heading.x) + fixedMul(heading.z, heading.z);

        if (lengthSquared < 328)
        {
            this.setPlayerPos(this.players[id].target.x, this.players[id].target.z, id);
            return true;
        }

        normalize(heading);
        this.nudgePlayer(fixedMul(heading.x, 409), fixedMul(heading.z, 136), id);
        return false;
    }

    private void chooseCourtPosition(int id)
    {
        if (this.players[0].state == 3)
        {
            int forward;

            switch (this.aiMode)
            {
                case 2:
                    forward = this.randomRange(90, 115);
                    break;

                case 3:
                    forward = this.randomRange(40, 80);
                    break;

                default:
                    forward = this.randomRange(115, 125);
                    break;
            }

            int lateral;

            if (this.players[id].position.z > 52428)
            {
                lateral = this.randomRange(10, 15);
            }
            else
            {
                lateral = this.randomRange(5, 10);
            }

            if (this.players[id].position.x < 0)
            {
                lateral = -lateral;
            }

            if (this.aiMode == 1 && this.randomRange(0, 10) < 9 && Math.abs(this.players[id].position.z) < 57344)
            {
                forward = this.randomRange(40, 60);
            }

            if (this.doubles)
            {
                if (id == 1)
                {
                    int sideOffset = this.randomRange(150, 300);

                    if (this.players[1].position.x < 0)
                    {
                        this.players[1].target.x = -fixedMul(sideOffset << 13, 81);
                    }

                    else
                    {
                        this.players[1].target.x = fixedMul(sideOffset << 13, 81);
                    }

                    this.players[1].target.z = -fixedMul(forward << 13, 819);
                }

                else
                {
                    int sideOffset = this.randomRange(150, 300);

                    if (this.players[id].position.x < 0)
                    {
                        this.players[id].target.x = -fixedMul(sideOffset << 13, 81);
                    }

                    else
                    {
                        this.players[id].target.x = fixedMul(sideOffset << 13, 81);
                    }

                    this.players[id].target.z = fixedMul(forward << 13, 819);
                }
            }
            else
            {
                this.players[id].target.x = fixedMul(toFixed13(lateral), 819);
                this.players[id].target.z = fixedMul(toFixed13(forward), 819);
            }

            this.players[id].target.y = 0;

            int distanceX = Math.abs(this.players[id].target.x - this.players[id].position.x);
            int distanceZ = Math.abs(this.players[id].target.z - this.players[id].position.z);

            if (distanceZ > distanceX)
            {
                this.setAnim(23, 2, true, id);
            }

            else if (this.players[id].target.x <= this.players[id].position.x)
            {
                if (id == 1)
                {
                    this.setAnim(19, 2, true, id);
                }

                else
                {
                    this.setAnim(15, 2, true, id);
                }
            }

            else if (id == 1)
            {
                this.setAnim(15, 2, true, id);
            }

            else
            {
                this.setAnim(19, 2, true, id);
            }

            this.players[id].state = 10;
        }
    }

    private boolean moveToTarget(int id)
    {
        this.tmpA.x = this.players[id].target.x - this.players[id].position.x;
        this.tmpA.z = this.players[id].target.z - this.players[id].position.z;

        int distance = sqrt(fixedMul(this.tmpA.x, this.tmpA.x) + fixedMul(this.tmpA.z, this.tmpA.z));

        if (distance < 328)
        {
            this.setPlayerPos(this.players[id].target.x, this.players[id].target.z, id);
            this.players[id].ready = true;
            return true;
        }

        normalize(this.tmpA);
        this.nudgePlayer(fixedMul(this.tmpA.x, this.moveStep), fixedMul(this.tmpA.z, this.moveStep), id);
        return false;
    }

    // Predicts where the ball comes down and sends the player there
    private void setTargetFromBall(int id)
    {
        int period = 0;
        int landX = this.anchorPos.x;
        int landY = this.anchorPos.y;
        int landZ = this.anchorPos.z;
        int steps = 0;

        int factor = fixedMul(this.velocity.y, this.speed);
        int side = id == 1 ? 8192 : -8192;

        while (landY > 0)
        {
            period += 81;

            int periodSquared = fixedMul(period, period);
            int signedDrag = this.velocity.z > 0 ? fixedMul(-this.drag, periodSquared) : fixedMul(this.drag, periodSquared);
            int curveZ = fixedMul(signedDrag, 4096);
            int curveY = fixedMul(fixedMul(factor - this.drag - 80281, 4096), periodSquared);

            landX = this.anchorPos.x + fixedMul(this.velocity.x, period);
            landY = this.anchorPos.y + fixedMul(this.velocity.y, period) + curveY;
            landZ = this.anchorPos.z + fixedMul(this.velocity.z, period) + curveZ;
        }

        if ((side < 0 && landZ > this.players[id].position.z)
            || (side > 0 && landZ < this.players[id].position.z) || GameCanvas.playerServing)
        {
            this.players[id].target.z = this.players[id].position.z;
        }
        else if (side < 0)
        {
            this.players[id].target.z = landZ + 20480;
            if (this.players[id].target.z < 32768)
            {
                this.players[id].target.z = 32768;
            }
        }
        else
        {
            this.players[id].target.z = landZ - 20480;
            if (this.players[id].target.z > -32768)
            {
                this.players[id].target.z = -32768;
            }
        }

        int scale = fixedMul(this.direction.z, side);
        int remaining = this.players[id].target.z - fixedMul(this.anchorPos.z, side);

        if (scale != 0)
        {
            steps = Math.abs(fixedDiv(remaining, scale));
        }

        if (side < 0)
        {
            this.players[id].target.x = landX + fixedMul(this.direction.x, steps);
        }
        else
        {
            this.players[id].target.x = landX;
        }

        if (this.players[id].target.x < 0)
        {
            this.players[id].target.x += 4096;
        }
        else
        {
            this.players[id].target.x -= 4096;
        }

        if (id == 1)
        {
            if ((this.players[0].position.x <= 0 || this.players[id].target.x >= 0)
                && (this.players[0].position.x >= 0 || this.players[id].target.x <= 0))
            {
                return;
            }
        }

        if (GameCanvas.playerServing || GameCanvas.opponentServing)
        {
            this.tmpA.set(this.velocity.x, this.velocity.y, this.velocity.z);
            normalize(this.tmpA);
            this.tmpA.x = fixedMul(this.tmpA.x, 819200);
            this.tmpA.y = 0;
            this.tmpA.z = fixedMul(this.tmpA.z, 819200);
            int before = crossTerm(this.ballPos.z, side, this.players[id].position.z);
            int after = crossTerm(this.tmpA.z, side, this.players[id].position.z);

            if (before > 270 && after < 270)
            {
                int ratio = fixedDiv(before - 270, before - after);
                int remainder = 8192 - ratio;

                if (id == 1)
                {
                    int crossX = fixedMul(remainder, this.ballPos.x) + fixedMul(ratio, this.tmpA.x);
                    this.players[id].target.x = crossX;
                    this.players[id].target.z = this.players[id].position.z;
                }
                else
                {
                    this.players[id].target.x = fixedMul(remainder, this.ballPos.x)
                        + fixedMul(ratio, this.tmpA.x);
                }
            }
        }

        this.players[id].state = 11;
        this.players[id].moveTime = System.currentTimeMillis();
    }

    private byte classifyZone(Vector3 v, int id)
    {
        int lateral = v.x;
        int depth = id <= 1 ? -v.z : v.z;

        if (lateral >= -24576 && lateral <= 24576 && depth >= 90112 && depth <= 131072)
        {
            return 2;
        }

        if (lateral >= -65536 && lateral < -24576
            && depth >= 90112 && depth <= 131072)
        {
            return 1;
        }

        if (lateral > 24576 && lateral <= 65536 && depth >= 90112
            && depth <= 131072)
        {
            return 3;
        }

        if (lateral >= -24576 && lateral <= 24576 && depth >= 61440 && depth < 90112)
        {
            return 5;
        }

        if (lateral >= -65536 && lateral < -24576 && depth >= 61440 && depth < 90112)
        {
            return 4;
        }

        if (lateral > 24576 && lateral <= 65536 && depth >= 61440 && depth < 90112)
        {
            return 6;
        }

        if (lateral >= -24576 && lateral <= 24576 && depth >= 32768 && depth < 61440)
        {
            return 8;
        }

        if (lateral >= -65536 && lateral < -24576 && depth >= 32768 && depth < 61440)
        {
            return 7;
        }

        if (lateral > 24576 && lateral <= 65536 && depth >= 32768 && depth < 61440)
        {
            return 9;
        }

        return 2;
    }

    private void planShot(int before, int after, int id)
    {
        if ((id != 2 && id != 3 || this.direction.z >= 0) && (id != 1 || this.direction.z <= 0))
        {
            if (this.ballPos.y > this.trackLimitY)
            {
                return;
            }

            if (this.bounces == 0 && this.players[id].position.z > 90112 || this.bounces > 2)
            {
                return;
            }

            byte leader;

            if (this.doubles)
            {
                if (id == 1)
                {
                    leader = this.leaderB;
                }
                else
                {
                    leader = this.leaderA;
                }
            }
            else
            {
                leader = 0;
            }

            int ratio = fixedDiv(before - 270, before - after);
            int remainder = 8192 - ratio;
            int hitX = fixedMul(remainder, this.lastPos.x) + fixedMul(ratio, this.ballPos.x);
            int hitY = fixedMul(remainder, this.lastPos.y) + fixedMul(ratio, this.ballPos.y);
            int inRange = hitX > this.players[id].position.x - this.hitRange && hitX < this.players[id].position.x + this.hitRange ? 1 : 0;

            if (inRange == 0)
            {
                return;
            }

            if (hitY > 14745)
            {
                this.setAnim(0, 2, false, id);
                this.players[id].frame = 2;
            }
            else if (id == 1)
            {
                if (hitX < this.players[id].position.x)
                {
                    this.setAnim(11, 2, false, id);
                }
                else
                {
                    this.setAnim(6, 2, false, id);
                }
            }
            else if (hitX < this.players[id].position.x)
            {
                this.setAnim(6, 2, false, id);
            }
            else
            {
                this.setAnim(11, 2, false, id);
            }

            if (this.overPower)
            {
                if (this.randomRange(0, 10) > this.strongServeReturn)
                {
                    return;
                }

                this.overPower = false;
            }

            int aimX = 0;
            int lift = 0;
            int power = 0;
            int spin = 0;
            int courtEdge = this.doubles ? 36741 : 25518;
            int rightAbs;
            int leftAbs;

            if (id == 1)
            {
                this.tmpA.x = courtEdge - this.players[id].position.x;
                this.tmpA.y = 8192;
                this.tmpA.z = 97361 - this.players[id].position.z;
                normalize(this.tmpA);
                rightAbs = Math.abs(this.tmpA.x);
                this.tmpA.x = -courtEdge - this.players[id].position.x;
                this.tmpA.y = 8192;
                this.tmpA.z = 97361 - this.players[id].position.z;
                normalize(this.tmpA);
                leftAbs = Math.abs(this.tmpA.x);
            }
            else
            {
                this.tmpA.x = -courtEdge - this.players[id].position.x;
                this.tmpA.y = 8192;
                this.tmpA.z = -97361 - this.players[id].position.z;
                normalize(this.tmpA);
                rightAbs = Math.abs(this.tmpA.x);
                this.tmpA.x = courtEdge - this.players[id].position.x;
                this.tmpA.y = 8192;
                this.tmpA.z = -97361 - this.players[id].position.z;
                normalize(this.tmpA);
                leftAbs = Math.abs(this.tmpA.x);
            }

            if (this.ballPos.y <= 3745)
            {
                lift = fixedMul(410, 8192 - fixedDiv(this.ballPos.y, 3745)) + 1638;
                power = 147456;
            }
            else if (this.ballPos.y > 3745 && this.ballPos.y <= 7490)
            {
                lift = fixedMul(410, 8192 - fixedDiv(this.ballPos.y - 3745, 3745)) + 1228;
                power = 155648;
            }
            else if (this.ballPos.y > 7490 && this.ballPos.y <= 12484)
            {
                lift = fixedMul(164, 8192 - fixedDiv(this.ballPos.y - 7490, 4994)) + 1146;
                power = 163840;
            }
            else if (this.ballPos.y > 12484)
            {
                lift = 819;
                power = 196608;
            }

            int forward;

            if (id == 1 && this.players[1].position.z <= -82386 || id != 1 && this.players[id].position.z >= 82386)
            {
                forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(this.players[id].position.z), 32302)) + 6389;
                spin = this.randomRange(500, 1000);
            }
            else if (id == 1 && this.players[1].position.z > -82386 && this.players[1].position.z <= -44236
                || id != 1 && this.players[id].position.z < 82386 && this.players[id].position.z >= 44236)
            {
                forward = fixedMul(574, 8192 - fixedDiv(82386 - Math.abs(this.players[id].position.z), 38150)) + 5570;
                spin = this.randomRange(500, 1000);
            }
            else if (this.ballPos.y > 12484)
            {
                lift = -819;
                forward = 7782;
                power = 212992;
            }
            else
            {
                forward = 5324;
                spin = this.randomRange(1000, 1500);
            }

            if (id != 1)
            {
                forward = -forward;
            }

            byte zone = this.classifyZone(this.players[id].position, id);
            int aimScale = fixedMul(this.aimSkill * 8192, 819);

            switch (zone)
            {
                case 1:
                case 3:
                {
                    if (this.level >= 2 && this.randomRange(20, 40) / 10 < this.level
                        && Math.abs(this.players[id].position.x - this.players[leader].position.x) > 24576)
                    {
                        if (id == 1)
                        {
                            aimX = zone == 1 ? rightAbs : -leftAbs;
                        }
                        else
                        {
                            aimX = zone == 1 ? leftAbs : -rightAbs;
                        }
                    }
                    else if (id == 1)
                    {
                        aimX = zone == 1 ? fixedMul(rightAbs, aimScale) : -fixedMul(leftAbs, aimScale);
                    }
                    else
                    {
                        aimX = zone == 1 ? -fixedMul(rightAbs, aimScale) : fixedMul(leftAbs, aimScale);
                    }

                    if (this.players[id].position.x > 30310)
                    {
                        aimX = -1228;
                        break;
                    }

                    if (this.players[id].position.x < -30310)
                    {
                        aimX = 1228;
                    }
                    break;
                }

                case 2:
                {
                    if (this.players[leader].position.z > -36864 && this.randomRange(0, 10) < this.lobChance)
                    {
                        if (id != 1 && this.players[id].position.z >= 82386)
                        {
                            this.lobShot = true;
                            aimScale = 8192 - fixedDiv(Math.abs(this.ballPos.y), 12484);
                            lift = fixedMul(410, aimScale) + 3276;
                            forward = 5324;
                            power = 90112;
                            spin = 3000;
                        }
                        else if (id != 1 && this.players[id].position.z < 82386 && this.players[id].position.z >= 44236)
                        {
                            this.lobShot = true;
                            lift = 3276;
                            forward = 4096;
                            power = 90112;
                            spin = 4000;
                        }
                        else if (id != 1)
                        {
                            this.lobShot = true;
                            lift = 3276;
                            forward = 3276;
                            power = 90112;
                            spin = 4000;
                        }

                        if (id != 1)
                        {
                            forward = -forward;
                        }

                        if (this.players[id].anim == 0)
                        {
                            lift = -163;
                            power = 163840;
                            forward = 3276;
                        }
                    }

                    if (id == 1)
                    {
                        if (this.players[id].position.x < 0)
                        {
                            aimX = fixedMul(rightAbs, aimScale);
                            break;
                        }

                        aimX = -fixedMul(leftAbs, aimScale);
                        break;
                    }

                    if (this.players[id].position.x < 0)
                    {
                        aimX = fixedMul(leftAbs, aimScale);
                        break;
                    }

                    aimX = -fixedMul(rightAbs, aimScale);
                    break;
                }

                case 4:
                case 6:
                case 7:
                case 9:
                {
                    if (this.aimSkill >= 8 && (this.players[leader].anim == 15 || this.players[leader].anim == 19))
                    {
                        if (id == 1)
                        {
                            if (zone == 4 && this.players[leader].anim == 19)
                            {
                                aimX = -fixedMul(leftAbs, aimScale);
                                break;
                            }

                            if (zone == 6 && this.players[leader].anim == 15)
                            {
                                aimX = fixedMul(rightAbs, aimScale);
                                break;
                            }

                            aimX = zone != 4 && zone != 7 ? -fixedMul(leftAbs, aimScale) : fixedMul(rightAbs, aimScale);
                            break;
                        }

                        if (zone == 4 && this.players[leader].anim == 19)
                        {
                            aimX = fixedMul(leftAbs, aimScale);
                            break;
                        }

                        if (zone == 6 && this.players[leader].anim == 15)
                        {
                            aimX = -fixedMul(rightAbs, aimScale);
                            break;
                        }

                        aimX = zone != 4 && zone != 7 ? fixedMul(leftAbs, aimScale) : -fixedMul(rightAbs, aimScale);
                        break;
                    }

                    if (id == 1)
                    {
                        if (this.players[leader].position.x < 0)
                        {
                            aimX = fixedMul(rightAbs, aimScale);
                            break;
                        }

                        aimX = -fixedMul(leftAbs, aimScale);
                        break;
                    }

                    if (this.players[leader].position.x <= 0)
                    {
                        aimX = fixedMul(leftAbs, aimScale);
                        break;
                    }

                    aimX = -fixedMul(rightAbs, aimScale);
                    break;
                }

                case 5:
                case 8:
                {
                    if (this.randomRange(0, 10) < this.dropShotChance)
                    {
                        if (id == 1 && this.players[1].position.z <= -82386
                            || id != 1 && this.players[id].position.z >= 82386)
                        {
                            if (this.ballPos.y > 8192)
                            {
                                lift = fixedMul(819, aimScale) + 2048;
                                forward = 7782;
                                power = 73728;
                                spin = 1000;
                            }
                            else
                            {
                                lift = fixedMul(245, aimScale) + 2867;
                                forward = 7782;
                                power = 73728;
                                spin = 1300;
                            }
                        }
                        else if (id == 1 && this.players[1].position.z > -82386 && this.players[1].position.z <= -44236
                            || id != 1 && this.players[id].position.z < 82386 && this.players[id].position.z >= 44236)
                        {
                            int factor = 8192 - fixedDiv(82386 - Math.abs(this.players[id].position.z), 38150);
                            lift = fixedMul(410, factor) + 2457;
                            forward = fixedMul(409, factor) + 4915;
                            power = 81920;
                            spin = 3000;
                        }
                        else
                        {
                            lift = 2457;
                            forward = 3686;
                            power = 90112;
                            spin = -2000;
                        }

                        if (id != 1)
                        {
                            forward = -forward;
                        }
                    }

                    if (id == 1)
                    {
                        if (this.players[leader].position.x < 0)
                        {
                            aimX = fixedMul(rightAbs, aimScale);
                            break;
                        }

                        aimX = -fixedMul(leftAbs, aimScale);
                        break;
                    }

                    if (this.players[leader].position.x <= 0)
                    {
                        aimX = fixedMul(leftAbs, aimScale);
                        break;
                    }

                    aimX = -fixedMul(rightAbs, aimScale);
                    break;
                }

                default:
                    break;
            }

            int forwardScaled = fixedMul(forward, fixedMul(this.depthSkill * 8192, 819));

            this.shotDirection.set(aimX, lift, forwardScaled);
            GameCanvas.playHitSound();
            this.launch(this.shotDirection, power, 0, spin * 8192);
            this.leaderB = (byte) id;

            if (GameCanvas.playerServeTurn)
            {
                GameCanvas.playerServeTurn = false;
            }

            if (this.doubles)
            {
                this.tmpA.x = fixedMul(this.direction.x, 819200);
                this.tmpA.y = 0;
                this.tmpA.z = fixedMul(this.direction.z, 819200);
                int randomSpread = this.randomRange(3700, 5500);
                int spread = fixedMul(randomSpread << 13, 8);

                if (id == 1)
                {
                    this.leaderA = 1;
                    int beforeA = crossTerm(this.ballPos.z, -8192, this.players[2].position.z);
                    int ratioA = fixedDiv(beforeA - 270, beforeA - crossTerm(this.tmpA.z, -8192, this.players[2].position.z));
                    int remainderA = 8192 - ratioA;
                    int crossA = fixedMul(remainderA, this.ballPos.x) + fixedMul(ratioA, this.tmpA.x);
                    int beforeB = crossTerm(this.ballPos.z, -8192, this.players[3].position.z);
                    int ratioB = fixedDiv(beforeB - 270, beforeB - crossTerm(this.tmpA.z, -8192, this.players[3].position.z));
                    int remainderB = 8192 - ratioB;
                    int crossB = fixedMul(remainderB, this.ballPos.x) + fixedMul(ratioB, this.tmpA.x);

                    if (Math.abs(this.players[2].position.x - crossA) < Math.abs(this.players[3].position.x - crossB))
                    {
                        this.setTargetFromBall(2);

                        int shifted = this.players[2].target.x < 0 ? this.players[2].target.x + spread : this.players[2].target.x - spread;
                        int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;

                        this.players[3].target.x = clamped;
                        this.players[3].target.z = this.players[3].position.z;
                        this.players[3].state = 11;
                        this.players[3].moveTime = System.currentTimeMillis();
                    }
                    else
                    {
                        this.setTargetFromBall(3);

                        int shifted = this.players[3].target.x < 0 ? this.players[3].target.x + spread : this.players[3].target.x - spread;
                        int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;

                        this.players[2].target.x = clamped;
                        this.players[2].target.z = this.players[2].position.z;
                        this.players[2].state = 11;
                        this.players[2].moveTime = System.currentTimeMillis();
                    }
                }
                else
                {
                    int beforeP = crossTerm(this.ballPos.z, -8192, this.players[1].position.z);
                    int ratioP = fixedDiv(beforeP - 270, beforeP - crossTerm(this.tmpA.z, -8192, this.players[1].position.z));
                    int remainderP = 8192 - ratioP;
                    int crossP = fixedMul(remainderP, this.ballPos.x) + fixedMul(ratioP, this.tmpA.x);
                    int gap = Math.abs(this.players[1].position.x - crossP);

                    if (gap >= 24576 && (this.players[0].position.x >= 0 || crossP <= 0)
                        && (this.players[0].position.x <= 0 || crossP >= 0))
                    {
                        int shifted = this.players[0].position.x < 0 ? this.players[0].position.x + spread : this.players[0].position.x - spread;
                        int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;

                        this.players[1].target.x = clamped;
                        this.players[1].target.z = this.players[1].position.z;
                        this.players[1].state = 11;
                        this.players[1].moveTime = System.currentTimeMillis();
                    }
                    else
                    {
                        this.setTargetFromBall(1);
                    }
                }
            }

            this.players[0].state = 3;
            this.players[id].state = 3;

            if (id > 1)
            {
                this.tmpA.x = fixedMul(this.direction.x, 819200);
                this.tmpA.y = 0;
                this.tmpA.z = fixedMul(this.direction.z, 819200);
                int beforeL = crossTerm(this.ballPos.z, 8192, this.players[0].position.z);
                int ratioL = fixedDiv(beforeL - 270, beforeL - crossTerm(this.tmpA.z, 8192, this.players[0].position.z));
                int remainderL = 8192 - ratioL;
                int crossL = fixedMul(remainderL, this.ballPos.x) + fixedMul(ratioL, this.tmpA.x);
                byte leaderZone = this.classifyZone(this.players[0].position, 0);

                if (leaderZone == 1 || leaderZone == 3 || leaderZone == 4 || leaderZone == 6
                    || Math.abs(this.players[0].position.x - crossL) > 28672)
                {
                    this.aiMode = this.wideMode;
                }
            }

            this.players[id].ready = false;
        }
    }

    public final void setPlayerPos(int newX, int newZ, int id)
    {
        this.players[id].position.x = newX;
        this.players[id].position.z = newZ;
        this.updateScreenPos(id);
    }

    private void nudgePlayer(int dx, int dz, int id)
    {
        this.players[id].position.x += dx;
        this.players[id].position.z += dz;
        this.updateScreenPos(id);
    }

    public final void movePlayer(int dx, int dz, int step, int id)
    {
        int moveX = fixedMul(dx, step);
        int moveZ = fixedMul(dz, step);

        if (this.players[id].animMode == 2 && (this.players[id].anim == 6 || this.players[id].anim == 11))
        {
            return;
        }

        if (this.players[id].state == 3 && moveZ == 0)
        {
            if (id != 0 && id != 1)
            {
                if (moveX > 0)
                {
                    if (this.players[id].anim != 19)
                    {
                        this.setAnim(19, 2, true, id);
                    }

                    else
                    {
                        this.players[id].position.x += moveX;
                    }
                }
                else if (this.players[id].anim != 15)
                {
                    this.setAnim(15, 2, true, id);
                }

                else
                {
                    this.players[id].position.x += moveX;
                }
            }
            else if (moveX > 0)
            {
                if (this.players[id].anim != 15)
                {
                    this.setAnim(15, 2, true, id);
                }

                else
                {
                    this.players[id].position.x += moveX;
                }
            }
            else if (this.players[id].anim != 19)
            {
                this.setAnim(19, 2, true, id);
            }

            else
            {
                this.players[id].position.x += moveX;
            }
        }
        else
        {
            if (this.players[id].state == 3)
            {
                this.setAnim(23, 2, true, id);
            }

            this.players[id].position.x += moveX;
            this.players[id].position.z += moveZ;
        }

        this.updateScreenPos(id);
    }

    private void updateScreenPos(int id)
    {
        int projX = fixedMul(this.players[id].position.x, 77941) + fixedMul(this.players[id].position.z, 0) + 0;
        int projY = fixedMul(this.players[id].position.x, 0) + fixedMul(this.players[id].position.z, 24065) - 14294;
        int viewZ = fixedMul(this.players[id].position.x, 0) + fixedMul(this.players[id].position.z, 7791) + 595159;

        int ratioX = fixedDiv(projX, viewZ);
        int ratioY = fixedDiv(projY, viewZ);

        int screenX = fixedMul(ratioX, 819200) - 98304 + 819200;
        int screenY = -fixedMul(ratioY, 819200) + 204800 + 819200;

        this.players[id].screenX = fromFixed13(screenX);
        this.players[id].screenY = fromFixed13(screenY);
    }

    public final void paintPowerMeter(Graphics g)
    {
        // Aim marker while serving
        if (this.players[0].state == 5)
        {
            int projX = fixedMul(this.focus.x, 77941) + fixedMul(this.focus.y, 0) + fixedMul(this.focus.z, 0) + 0;
            int projY = fixedMul(this.focus.x, 0) + fixedMul(this.focus.y, 74133) + fixedMul(this.focus.z, 24065) - 14294;
            int viewZ = fixedMul(this.focus.x, 0) + fixedMul(this.focus.y, -2529) + fixedMul(this.focus.z, 7791) + 595159;

            int ratioX = fixedDiv(projX, viewZ);
            int ratioY = fixedDiv(projY, viewZ);

            int screenX = fixedMul(ratioX, 819200) - 98304 + 819200;
            int screenY = -fixedMul(ratioY, 819200) + 204800 + 819200;

            this.aimMarkerX = fromFixed13(screenX);
            this.aimMarkerY = fromFixed13(screenY);

            g.setClip(this.aimMarkerX, this.aimMarkerY, 1, 2);
            g.setColor(255, 255, 255);
            g.fillRect(this.aimMarkerX, this.aimMarkerY, 1, 2);
        }

        int offsetY = GameCanvas.HEIGHT < 100 ? 5 : 10;
        int offsetX = GameCanvas.HEIGHT < 100 ? 10 : 20;
        int i = 3;

        while (i >= 0)
        {
            if (!this.doubles && (i == 3 || i == 1)
                || this.players[i].state != -5 && this.players[i].state != 0 && this.players[i].state != 1)
            {
                i--;
                continue;
            }

            g.setClip(this.players[i].screenX - offsetX, this.players[i].screenY - offsetY - 25, 5, 25);
            int fill = fromFixed13(this.powerLevel);

            g.setColor(0);
            g.fillRect(this.players[i].screenX - offsetX, this.players[i].screenY - offsetY - 25, 5, 25);

            g.setColor(16711680);
            g.fillRect(this.players[i].screenX - offsetX, this.players[i].screenY - offsetY - fill, 5, fill);
            return;
        }
    }

    public final void paintPlayer(boolean shadow, int playerIndex, Graphics g)
    {
        Image img;

        if (shadow)
        {
            img = shadowImage;
        }
        else
        {
            img = playerIndex <= 1 ? playerImage : opponentImage;
        }

        if (null == img)
        {
            return;
        }

        byte frame = this.players[playerIndex].frame;
        byte anim = this.players[playerIndex].anim;
        int shadowWidth = 0;
        int index = anim + frame;

        if (index >= 0 && index < this.frameMapA.length && index < this.frameMapB.length)
        {
            if (playerIndex <= 1)
            {
                int cell;

                if (this.players[playerIndex].animMode == 0 && (anim == 16 || anim == 18))
                {
                    cell = anim;
                }
                else
                {
                    cell = this.frameMapA[anim + frame] & 0xffff;
                }

                int width;

                switch (cell)
                {
                    case 7:
                    case 17:
                    case 29:
                    case 38:
                    case 42:
                        width = img.getWidth() - this.frameSrcX[cell];
                        if (shadow)
                        {
                            shadowWidth = shadowImage.getWidth() - this.frameSrcY[cell];
                        }
                        break;

                    case 41:
                        width = 26;
                        shadowWidth = 24;
                        break;

                    default:
                        width = this.frameSrcX[cell + 1] - this.frameSrcX[cell];
                        if (shadow)
                        {
                            shadowWidth = this.frameSrcY[cell + 1] - this.frameSrcY[cell];
                        }
                        break;
                }

                if (shadow)
                {
                    int drawX = this.players[playerIndex].screenX - ((shadowWidth >> 1) - this.frameShiftX[cell]);
                    int drawY = this.players[playerIndex].screenY - this.frameAnchorY[cell];
                    g.setClip(drawX, this.players[playerIndex].screenY, shadowWidth, this.frameClipH[cell]);
                    g.drawImage(shadowImage, drawX - this.frameSrcY[cell], drawY, 20);
                    return;
                }

                if (playerIndex == 0 && this.doubles
                    && (GameCanvas.gameState == 4 || GameCanvas.gameState == 6))
                {
                    int markerX = this.players[0].screenX - 14;
                    int markerY = this.players[0].screenY - 9 - this.frameHeight[cell];

                    if (null != displayImage)
                    {
                        g.setClip(markerX, markerY, 14, 9);
                        g.drawImage(displayImage, markerX - 45, markerY - 16, 20);
                    }
                }

                int drawX = this.players[playerIndex].screenX - ((width >> 1) + this.frameOffX[cell]);
                int drawY = this.players[playerIndex].screenY - this.frameOffY[cell] - this.frameOffZ[cell];
                g.setClip(drawX, this.players[playerIndex].screenY - this.frameHeight[cell] - this.frameOffZ[cell],
                    width, this.frameHeight[cell]);
                g.drawImage(img, drawX - this.frameSrcX[cell], drawY, 20);
                return;
            }

            int cell;

            if (this.players[playerIndex].animMode == 0 && (anim == 9 || anim == 29 || anim == 14))
            {
                cell = anim;
            }
            else
            {
                cell = this.frameMapB[anim + frame] & 0xffff;
            }

            int width;

            switch (cell)
            {
                case 9:
                case 17:
                case 25:
                case 32:
                    width = img.getWidth() - this.sheetX[cell];
                    shadowWidth = cell == 9 ? 17 : (cell == 25 ? 15 : 13);
                    break;

                case 28:
                    width = 19;
                    break;

                case 40:
                    width = 14;
                    break;

                default:
                    width = this.sheetX[cell + 1] - this.sheetX[cell];
                    break;
            }

            if (shadow)
            {
                switch (this.sheetRow[cell])
                {
                    case 0:
                        shadowWidth = 13;
                        break;

                    case 1:
                        shadowWidth = 22;
                        break;

                    case 2:
                        shadowWidth = 20;
                        break;

                    case 3:
                        shadowWidth = 13;
                        break;

                    case 4:
                    case 5:
                    case 6:
                        shadowWidth = 15;
                        break;

                    default:
                        break;
                }

                int drawX = this.players[playerIndex].screenX - ((shadowWidth >> 1) + 3);
                int drawY = this.players[playerIndex].screenY - 41;
                g.setClip(drawX, this.players[playerIndex].screenY, shadowWidth, 7);
                g.drawImage(shadowImage, drawX - this.sheetSrcX[cell], drawY, 20);
                return;
            }

            int drawX = this.players[playerIndex].screenX - ((width >> 1) + this.sheetShiftX[cell]);
            int drawY = this.players[playerIndex].screenY - this.sheetAnchorY[cell];
            g.setClip(drawX, this.players[playerIndex].screenY - this.sheetClipH[cell], width, this.sheetClipH[cell]);
            g.drawImage(img, drawX - this.sheetX[cell], drawY, 20);
            return;
        }
    }

    public final void paint(int width, int height, Graphics g)
    {
        if (null != courtImage)
        {
            g.drawImage(courtImage, 0, height, 36);
        }
        else
        {

            g.setColor(courtColor);
            g.fillRect(0, 0, width, height);
            g.setColor(courtShadeColor);
            g.fillRect(0, 0, width, 22);

            final int lineColor = 0xE1BFAB;
            g.setColor(lineColor);

            g.fillRect(74 - 55, 91 - 56, 178 - 89, 1);
            g.fillRect(117 - 115, 163 - 56, 241 - 117, 1);
            g.fillRect(83 - 55, 103 - 56, 155 - 83, 1);
            g.fillRect(76 - 55, 142 - 56, 162 - 76, 1);
            g.drawLine(74 - 55, 91 - 56, 117 - 115, 163 - 56);
            g.drawLine(29, 35, 17, 107);
            g.fillRect(119 - 55, 104 - 56, 1, 38);
            g.drawLine(98, 35, 110, 107);
            g.drawLine(108, 35, 125, 107);
        }

        if (null != standsImage)
        {
            g.drawImage(standsImage, 0, 0, 20);
        }

        g.setClip(78 - 55, 100 - 56, 91 - 78, 127 - 100);
        g.drawImage(displayImage, 55 - 154, 97 - 56, 20);
        g.setClip(136 - 55, 100 - 56, 149 - 136, 127 - 100);
        g.drawImage(displayImage, 55 - 96, 97 - 56, 20);
        g.setClip(195 - 55, 100 - 56, 208 - 195, 127 - 100);
        g.drawImage(displayImage, 55 - 37, 97 - 56, 20);

        if (null != shadowImage)
        {
            this.paintPlayer(true, 2, g);

            if (this.doubles)
            {
                this.paintPlayer(true, 3, g);
                this.paintPlayer(true, 1, g);
            }

            this.paintPlayer(true, 0, g);
        }

        int count = this.drawOrder.length;

        for (int i = 0; i < count; i++)
        {
            switch (this.drawOrder[i])
            {
                case 0:
                case 1:
                case 2:
                case 3:
                {
                    int player = this.drawOrder[i];

                    if (!this.doubles && (player == 1 || player == 3))
                    {
                        break;
                    }

                    this.paintPlayer(false, player, g);
                    break;
                }
                case 4:
                {
                    this.paintBall(g);
                    break;
                }

                case 5:
                {
                    if (null != displayImage)
                    {
                        g.setClip(0, 114, 11, 17);
                        g.drawImage(displayImage, 0 - 111, 101, 20);

                        g.setClip(164, 74, 12, 54);
                        g.drawImage(displayImage, -12, 64, 20);

                        g.setClip(13, 114, 149, 14);
                        g.drawImage(displayImage, 13, 64, 20);
                    }

                    break;
                }

                default:
                    break;
            }
        }

        this.paintPowerMeter(g);
    }

    private void initTables()
    {
        this.frameMapA = new int[43];
        this.frameMapB = new int[43];

        // Low half: sprite cell, high half: frame delay in ms
        this.frameMapA[0] = 6553634;
        this.frameMapA[1] = 6553635;
        this.frameMapA[2] = 6553633;
        this.frameMapA[3] = 6553625;
        this.frameMapA[4] = 6553626;
        this.frameMapA[5] = 13107227;
        this.frameMapA[6] = 3604480;
        this.frameMapA[7] = 4259841;
        this.frameMapA[8] = 4587522;
        this.frameMapA[9] = 4915203;
        this.frameMapA[10] = 9830404;
        this.frameMapA[11] = 3604493;
        this.frameMapA[12] = 4259854;
        this.frameMapA[13] = 4587535;
        this.frameMapA[14] = 9830436;
        this.frameMapA[15] = 4259845;
        this.frameMapA[16] = 4259846;
        this.frameMapA[17] = 4259847;
        this.frameMapA[18] = 4259848;
        this.frameMapA[19] = 4259849;
        this.frameMapA[20] = 4259850;
        this.frameMapA[21] = 4259851;
        this.frameMapA[22] = 4259852;
        this.frameMapA[23] = 16384038;
        this.frameMapA[24] = 16384028;
        this.frameMapA[25] = 16384017;
        this.frameMapA[26] = 6553618;
        this.frameMapA[27] = 6553619;
        this.frameMapA[28] = 6553620;
        this.frameMapA[29] = 6553619;
        this.frameMapA[30] = 6553621;
        this.frameMapA[31] = 6553622;
        this.frameMapA[32] = 6553623;
        this.frameMapA[33] = 6553624;
        this.frameMapA[34] = 6553637;
        this.frameMapA[35] = 6553629;
        this.frameMapA[36] = 6553642;
        this.frameMapA[37] = 4259870;
        this.frameMapA[38] = 4259871;
        this.frameMapA[39] = 4259872;
        this.frameMapA[40] = 4259879;
        this.frameMapA[41] = 4259880;
        this.frameMapA[42] = 4259881;

        this.frameMapB[0] = 6553614;
        this.frameMapB[1] = 6553615;
        this.frameMapB[2] = 6553616;
        this.frameMapB[3] = 6553632;
        this.frameMapB[4] = 6553617;
        this.frameMapB[5] = 6553625;
        this.frameMapB[6] = 4915233;
        this.frameMapB[7] = 4915234;
        this.frameMapB[8] = 4915235;
        this.frameMapB[9] = 4915236;
        this.frameMapB[10] = 4915237;
        this.frameMapB[11] = 4915200;
        this.frameMapB[12] = 4915201;
        this.frameMapB[13] = 4915203;
        this.frameMapB[14] = 4915204;
        this.frameMapB[15] = 4259845;
        this.frameMapB[16] = 4259846;
        this.frameMapB[17] = 4259847;
        this.frameMapB[18] = 4259848;
        this.frameMapB[19] = 4259850;
        this.frameMapB[20] = 4259851;
        this.frameMapB[21] = 4259852;
        this.frameMapB[22] = 4259853;
        this.frameMapB[23] = 13107238;
        this.frameMapB[24] = 13107239;
        this.frameMapB[25] = 13107240;
        this.frameMapB[26] = 6553629;
        this.frameMapB[27] = 6553630;
        this.frameMapB[28] = 6553631;
        this.frameMapB[29] = 6553630;
        this.frameMapB[30] = 6553621;
        this.frameMapB[31] = 6553622;
        this.frameMapB[32] = 6553623;
        this.frameMapB[33] = 6553624;
        this.frameMapB[34] = 6553609;
        this.frameMapB[35] = 6553609;
        this.frameMapB[36] = 6553609;
        this.frameMapB[37] = 4259866;
        this.frameMapB[38] = 4259867;
        this.frameMapB[39] = 4259868;
        this.frameMapB[40] = 4259858;
        this.frameMapB[41] = 4259860;
        this.frameMapB[42] = 4259859;
    }

    private int frameCount(int anim)
    {
        switch (anim)
        {
            case 0:
            {
                return 6;
            }
            case 6:
            {
                return 5;
            }
            case 11:
            case 15:
            case 19:
            case 26:
            case 30:
            {
                return 4;
            }
            case 23:
            case 34:
            case 37:
            case 40:
            {
                return 3;
            }
            default:
                return 0;
        }
    }

    public final void advanceAnimation()
    {
        for (int i = this.doubles ? 3 : 2; i >= 0; i--)
        {
            if ((i != 1 || this.doubles) && this.players[i].animMode == 2)
            {
                int delay;
                int index = this.players[i].anim + this.players[i].frame;

                if (i <= 1)
                {
                    if (index >= 0 && index < this.frameMapA.length)
                    {
                        delay = (this.frameMapA[index] >> 16) & 0xffff;
                    }
                    else
                    {
                        delay = this.frameCount(this.players[i].anim);
                    }
                }
                else if (index >= 0 && index < this.frameMapB.length)
                {
                    delay = (this.frameMapB[index] >> 16) & 0xffff;
                }
                else
                {
                    delay = this.frameCount(this.players[i].anim);
                }

                long currentTime;

                if ((currentTime = System.currentTimeMillis()) - this.players[i].frameTime > delay)
                {
                    int elapsed = (int) (currentTime - this.players[i].frameTime);
                    int frames = elapsed / delay;
                    this.players[i].frame += frames;
                    this.players[i].frameTime = System.currentTimeMillis() - elapsed % delay;

                    if (this.players[i].frame >= this.frameCount(this.players[i].anim))
                    {
                        if (this.players[i].looping)
                        {
                            this.players[i].frame = 0;
                        }
                        else if (i <= 1)
                        {
                            this.setAnim(16, 0, false, i);
                        }
                        else
                        {
                            this.setAnim(9, 0, false, i);
                        }
                    }
                }
            }
        }
    }

    public final void setAnim(int anim, int mode, boolean looping, int playerIndex)
    {
        if (playerIndex == 0 && (this.players[0].state == 5 || this.players[0].state == -5) && anim == 16)
        {
            return;
        }

        if (this.players[playerIndex].anim == anim && this.players[playerIndex].animMode == mode)
        {
            return;
        }

        if (mode == 2)
        {
            switch (playerIndex)
            {
                case 0:
                case 1:
                {
                    if (anim >= this.frameMapA.length)
                    {
                        return;
                    }
                    break;
                }
                case 2:
                case 3:
                {
                    if (anim >= this.frameMapB.length)
                    {
                        return;
                    }
                    break;
                }
                default:
                    break;
            }

            this.players[playerIndex].frameTime = System.currentTimeMillis();
        }

        this.players[playerIndex].anim = (byte) anim;
        this.players[playerIndex].animMode = (byte) mode;
        this.players[playerIndex].frame = 0;
        this.players[playerIndex].looping = looping;
    }

    public final void releaseKey(int id)
    {
        switch (this.players[id].anim)
        {
            case 15:
            case 19:
            case 23:
            {
                if (id <= 1)
                {
                    this.setAnim(16, 0, false, id);
                }

                else
                {
                    this.setAnim(9, 0, false, id);
                }

                break;
            }
            case 26:
            {
                if (id <= 1)
                {
                    this.setAnim(18, 0, false, id);
                }

                else
                {
                    this.setAnim(29, 0, false, id);
                }

                break;
            }
            default:
                break;
        }
    }

    public final void shiftTime(long delta)
    {
        if (null != this.players)
        {
            for (int i = this.players.length - 1; i >= 0; i--)
            {
                this.players[i].frameTime += delta;
            }
        }
    }

    // Restarts the clocks that shiftTime leaves: the reaction delays and the serve's bounce wait
    public final void resume()
    {
        long now = System.currentTimeMillis();
        this.animStart = now;

        if (null != this.players)
        {
            for (int i = this.players.length - 1; i >= 0; i--)
            {
                this.players[i].moveTime = now;
            }
        }
    }
}
