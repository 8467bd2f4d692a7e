/*
 * Animates a burst of 20 copies of one image that fly out from a point and vanish with age. update
 * moves and ages the particles, and draw paints the live ones. Positions are kept in tenths of a
 * pixel.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {

	public boolean finished;
	private Image image;
	private short originX, originY;
	private short particles[][];
	private short maxAge;
	private byte dead;
	private byte i;
	private static Random random;
	
	public ParticleEmitter(int x, int y, int width, int height, Image image) {
		this.image = image;
		if (this.image == null) {
			return;
		}
		this.maxAge = 100;
		this.particles = new short[20][5];
		this.originX = (short)((x)*10);
		this.originY = (short)((y)*10);
		this.dead = 0;
		if(random == null)
			random = new Random();
		for (i = 0; i < particles.length; i++) {
			particles[i][0] = originX;
			particles[i][1] = originY;
			// nextInt()%30 keeps the sign, so each velocity lies in -29..29.
			particles[i][2] = (byte)(random.nextInt()%30);
			particles[i][3] = (byte)(random.nextInt()%30);
			// Decrementing i redraws the slot, so only pairs whose velocity sum has a magnitude of
			// at least 10 are kept.
			if(particles[i][2] == 0 && particles[i][3] == 0
			|| Math.abs(particles[i][2]+particles[i][3]) < 10)
				i--;
		}
		finished = false;
	}

	public final void update() {
		for (i = 0; i < particles.length; i++) {
			// -999 in the x slot marks a dead particle, so it is counted once and skipped from
			// then on.
			if (particles[i][0] != -999) {
				if (particles[i][4] > maxAge) {
					dead++;
					particles[i][0] = -999;
				} else {
					particles[i][0] += particles[i][2];
					particles[i][1] += particles[i][3];
					// Faster particles age faster: velocity (20,-5) adds 2 per step and dies after
					// about 51 steps.
					particles[i][4] += (Math.abs(particles[i][2])+Math.abs(particles[i][3]))/10;
				}
			}
		}
		if (dead == particles.length) {
			this.finished = true;
		}
	}

	public final void draw(Graphics g) {
		if (this.finished) {
			return;
		}
		for (i = 0; i < particles.length; i++) {
			if (particles[i][0] != -999) {
				g.drawImage(image,particles[i][0]/10, particles[i][1]/10,
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}
}
