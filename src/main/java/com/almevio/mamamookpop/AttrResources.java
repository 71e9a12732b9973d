package com.almevio.mamamookpop;

/**
 * Styleable arrays read by the app's custom views.
 */
public final class AttrResources
{
    private AttrResources()
    {
    }

    public static final class Styleable
    {
        private Styleable()
        {
        }

        /**
         * Indices: 0 aspectRatioMode, 1 heightRatio, 2 referenceView, 3 widthRatio.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
