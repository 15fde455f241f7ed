"""Stand-in for the hermes agent CLI: prints the command line that it got and its HOME, and exits 0."""
import os
import sys


def main():
    print("hermes " + " ".join(sys.argv[1:]))
    print("HOME=" + os.environ.get("HOME", ""))
    return 0
