/* Stands in for the FFmpeg libraries avutil-54, avcodec-56, avformat-56, swresample-1 and swscale-3:
   the app only loads them; nothing in them is called. */
typedef int stand_in_empty_unit;
