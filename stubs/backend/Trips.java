// Part of the backend stand-in for VelmeNix's server, which cannot be had.
public class Trips { public static void register() {} }
