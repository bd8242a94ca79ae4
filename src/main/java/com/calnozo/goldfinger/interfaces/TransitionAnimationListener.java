/*
 * Starts the hero image animation, or cancels the animation.
 */
package com.calnozo.goldfinger.interfaces;

public interface TransitionAnimationListener {

    void animateHeroImage();

    void cancelAnimation();
}
