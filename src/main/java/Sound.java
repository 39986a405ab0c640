/*
 * Static audio helper with one looping-off music player and three effect slots, all loaded from
 * path tables set by setSoundFiles and setMusicFiles. soundState acts as a bit mask: bit 0 allows
 * music (state 1 needs midiPaths) and bit 1 allows effects (state 2 needs amrPaths). prepareVoices
 * prefetches three effect clips so startVoice1..3 only start ready players, while playSound reuses
 * slot 1 for one-off effects. Errors are swallowed throughout, so a failed call leaves audio
 * silent rather than throwing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
	private static String[] midiPaths;
	private static String[] amrPaths;
	private static int currentMidi;
	private static int soundState;
	private static boolean musicEnabled;
	private static Player midiPlayer;
	private static Player sfxPlayer1;
	private static Player sfxPlayer2;
	private static Player sfxPlayer3;

	static {
        currentMidi = -1;
		soundState = 0;
        musicEnabled = true;
	}

	/**
	 * Returns null when the resource or player creation fails; callers then throw on the next
	 * player call and drop out through their own catch.
	 */
	private static Player createPlayer(String resource, String type) {
		Player player = null;
		InputStream is = null;
		
		try {
			is = new Object().getClass().getResourceAsStream(resource);
			player = Manager.createPlayer(is, type);
			player.realize();
			player.prefetch();
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		
		return player;
	}

	public static int getSoundLevel() {
		return Sound.soundState;
	}
	
	/**
	 * Each slot is torn down before reuse: a running player is stopped and deallocated through
	 * closePlayer, an idle one is only closed.
	 */
	public static void prepareVoices(int voice1, int voice2, int voice3) {
		try {
			VolumeControl volCon;

			if (Sound.sfxPlayer1 != null) {
				if (sfxPlayer1.getState() == Player.STARTED) {
					Sound.closePlayer(sfxPlayer1);
				} else {
					sfxPlayer1.close();
				}
			}

			Sound.sfxPlayer1 = Sound.createPlayer(Sound.amrPaths[voice1],
					"audio/amr");
			sfxPlayer1.prefetch();
			
			volCon = (VolumeControl) sfxPlayer1.getControl("VolumeControl");

			if (volCon != null) {
				volCon.setLevel(100);
			}

			if (Sound.sfxPlayer2 != null) {
				if (sfxPlayer2.getState() == Player.STARTED) {
					Sound.closePlayer(sfxPlayer2);
				} else {
					sfxPlayer2.close();
				}
			}

			Sound.sfxPlayer2 = Sound.createPlayer(Sound.amrPaths[voice2],
					"audio/amr");
			sfxPlayer2.prefetch();

			volCon = (VolumeControl) sfxPlayer2.getControl("VolumeControl");

			if (volCon != null) {
				volCon.setLevel(100);
			}

			if (Sound.sfxPlayer3 != null) {
				if (sfxPlayer3.getState() == Player.STARTED) {
					Sound.closePlayer(sfxPlayer3);
				} else {
					sfxPlayer3.close();
				}
			}

			Sound.sfxPlayer3 = Sound.createPlayer(Sound.amrPaths[voice3],
					"audio/amr");
			sfxPlayer3.prefetch();

			volCon = (VolumeControl) sfxPlayer3.getControl("VolumeControl");

			if (volCon != null) {
				volCon.setLevel(100);
			}
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Closing the music player resets currentMidi to -1, so the next playMusic call with the same
	 * index builds a fresh player.
	 */
	private static void closePlayer(Player player) {
		if (player == null)
			return;

		try {
			player.stop();
			player.deallocate();
			player.close();

			if (player == Sound.midiPlayer) {
				Sound.currentMidi = -1;
			}
		} catch (Exception ex) {
			return;
		}
	}
	
	public static void stopMidi() {
		Sound.closePlayer(Sound.midiPlayer);
	}
	
	/**
	 * Returns unless bit 0 or bit 1 of soundState is set, so any state 1..3 allows the effect; it
	 * replaces whatever slot 1 held.
	 */
	public synchronized static void playSound(int sound) {
		try {
			VolumeControl volCon;

			if ((Sound.soundState & 2) != 2 && (Sound.soundState & 3) != 3
					&& (Sound.soundState & 1) != 1) {
				return;
			}

			if (Sound.sfxPlayer1 != null) {
				if (sfxPlayer1.getState() == Player.STARTED) {
					Sound.closePlayer(sfxPlayer1);
				} else {
					sfxPlayer1.close();
				}
			}

			Sound.sfxPlayer1 = Sound.createPlayer(Sound.amrPaths[sound],
					"audio/amr");
			volCon = (VolumeControl) sfxPlayer1.getControl("VolumeControl");

			if (volCon != null) {
				volCon.setLevel(100);
			}
			
			sfxPlayer1.start();
		} catch (Exception ex) {
			System.out.println(ex);
			return;
		}
	}
	
	/**
	 * Returns early when the requested track is already current and either still playing or no
	 * player exists.
	 */
	public static void playMusic(int sound) {
		try {
			VolumeControl volCon;

			if (sound == Sound.currentMidi && (Sound.midiPlayer == null || Sound.midiPlayer.getState() == Player.STARTED)) {
				return;
			}

			if (Sound.midiPlayer != null) {
				Sound.closePlayer(Sound.midiPlayer);
			}
			
			// Slot 1 is closed too, so starting music cuts a running one-off effect.
			if (sfxPlayer1 != null) {
				closePlayer(sfxPlayer1);
			}

			// Music needs bit 0 set, so only states 1 and 3 reach player creation.
			if ((Sound.soundState & 3) != 3 && (Sound.soundState & 1) != 1) {
				return;
			}
			
			Sound.midiPlayer = Sound.createPlayer(Sound.midiPaths[sound],
					"audio/midi");
			volCon = (VolumeControl) Sound.midiPlayer.getControl("VolumeControl");
			
			if (volCon != null) {
				volCon.setLevel(100);
			}

			// A loop count of 1 plays the track once.
			Sound.midiPlayer.setLoopCount(1);

			if (Sound.musicEnabled) {
				Sound.midiPlayer.start();
			}
			
			// currentMidi is recorded even when start was skipped because musicEnabled was false.
			Sound.currentMidi = sound;
		} catch (Exception ex) {
            return;
        }
	}

	public synchronized static void startVoice1() {
		try {
			// Voices play only when bit 1 is set, that is in states 2 and 3.
			if ((Sound.soundState & 2) != 2 && (Sound.soundState & 3) != 3) {
				return;
			}

            Sound.sfxPlayer1.start();
		} catch (Exception ex) {
			return;
		}
	}

	public synchronized static void startVoice2() {
		try {
			if ((Sound.soundState & 2) != 2 && (Sound.soundState & 3) != 3) {
				return;
			}

            Sound.sfxPlayer2.start();
		} catch (Exception ex) {
			return;
		}
	}
	
	public synchronized static void startVoice3() {
		try {
			if ((Sound.soundState & 2) != 2 && (Sound.soundState & 3) != 3) {
				return;
			}

            Sound.sfxPlayer3.start();
		} catch (Exception ex) {
			return;
		}
	}

	public static void setSoundFiles(String[] paths) {
		Sound.amrPaths = paths;
	}

	public static void setMusicFiles(String[] paths) {
		Sound.midiPaths = paths;
	}

	/**
	 * A state whose file table is missing falls back to 0: setSoundLevel(3) before setMusicFiles
	 * ends at 0; state 0 also closes the music.
	 */
	public static void setSoundLevel(int newState) {
		Sound.soundState = newState;
		System.out.println("Set State: " + Sound.soundState);

		if (!Sound.stateValid(Sound.soundState)) {
			Sound.soundState = 0;
		}

		if (Sound.soundState == 0) {
			Sound.closePlayer(Sound.midiPlayer);
		}
	}

	public static void stopAll() {
		Sound.closePlayer(midiPlayer);
	}

	private static boolean stateValid(int state) {
		switch (state) {
		case 0:
			return true;
		case 1:
			return Sound.midiPaths != null;
		case 2:
			return Sound.amrPaths != null;
		case 3:
			return Sound.amrPaths != null && Sound.midiPaths != null;
		default:
			return false;
		}
	}
}
