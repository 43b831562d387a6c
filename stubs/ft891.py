#!/usr/bin/env python3
"""Stand-in for the Yaesu FT-891 transceiver, which can't be had here.

It is not the radio: it opens a pseudo-terminal, links it at PATH and answers the CAT commands
that ctrl891 sends, keeping a value for each code. It prints every command it receives.

    python3 stubs/ft891.py PATH [--id 0650]
"""
import argparse
import os
import pty
import re
import signal
import sys
import tty

# a value of the right width for every code that the program queries
VALUES = {
    "PA0": "1", "SH0": "016", "NA0": "0", "RA0": "0", "MD0": "2", "RS": "0", "PC": "050",
    "AG0": "050", "RG0": "255", "FS": "0", "CF0": "00", "RD": "0000", "RU": "0000", "ST": "0",
    "TS": "0", "VX": "0", "VD": "0300", "VG": "050", "MG": "050", "PR0": "0", "PR1": "0",
    "PL": "050", "ML0": "000", "ML1": "050", "NB0": "0", "NL0": "005", "NR0": "0", "RL0": "08",
    "CO00": "0000", "CO01": "1000", "EX1202": "-15", "EX1203": "02", "BC0": "0", "BP00": "000",
    "BP01": "100", "BY": "0", "MX": "0", "SD": "0250", "RM": "1000", "AI": "0", "ID": "0650",
    "GT0": "3", "RI0": "0", "RI3": "0", "RI4": "0", "RIA": "0", "RIB": "0", "TX": "0",
    "EX0707": "0", "EX0812": "0", "EX1011": "0", "EX1107": "0", "MS": "0", "SM0": "045",
    "SQ0": "000", "BS": "05", "PB0": "0", "LM0": "0", "EX0301": "050", "EX0302": "050",
    "EX1109": "2", "LK": "0", "EX0203": "1", "FA": "014074000", "FB": "007074000",
}
for n in range(1501, 1519):
    VALUES["EX%04d" % n] = ["02", "+00", "02"][(n - 1501) % 3]
for n, v in zip(range(1601, 1607), ["100", "025", "100", "100", "025", "100"]):
    VALUES["EX%04d" % n] = v

# taken without a value and done silently
SILENT = {"RC", "QI", "QR", "QS", "SV"}


class Radio:
    def __init__(self, ident):
        self.values = dict(VALUES, ID=ident)
        self.clarifier = 0

    def info(self, vfo):
        """The 25 characters after IF / OI: channel, frequency, clarifier, its flags, mode."""
        v = self.values
        return "000" + v[vfo] + "%+05d" % self.clarifier + v["CF0"][:2] + v["MD0"] + "00000"

    def code_of(self, cmd):
        if re.fullmatch(r"EX\d{4}.*", cmd) and cmd[:6] not in self.values:
            self.values[cmd[:6]] = "0"
        known = [c for c in self.values if cmd.startswith(c)]
        return max(known, key=len) if known else None

    def handle(self, cmd):
        """The replies to one command, each without its ';'."""
        if cmd == "IF":
            return ["IF" + self.info("FA")]
        if cmd == "OI":
            return ["OI" + self.info("FB")]
        if cmd in SILENT:
            if cmd == "SV":
                v = self.values
                v["FA"], v["FB"] = v["FB"], v["FA"]
                return self.changed("FA")[1:] + self.changed("FB")[1:]
            if cmd == "RC":
                self.clarifier = 0
                return self.changed(cmd)[1:]
            return []
        code = self.code_of(cmd)
        if code is None:
            return ["?"]
        value = cmd[len(code):]
        if value == "":
            return [code + self.values[code]]
        if code == "ID":
            return ["?"]
        old = self.values[code]
        self.values[code] = value
        if code in ("RU", "RD"):
            self.clarifier += int(value) if code == "RU" else -int(value)
        replies = self.changed(code)
        if code in ("MX", "TX") and (old != "0") != (value != "0"):
            self.values["RIA"] = "0" if value == "0" else "1"
            replies += self.changed("RIA")
        return replies

    def changed(self, code):
        """What the radio reports of a change with auto information on."""
        if self.values["AI"] != "1" and code != "AI":
            return []
        replies = [code + self.values.get(code, "")]
        if code in ("FA", "MD0", "RC", "RU", "RD"):
            replies += self.handle("IF")
        if code == "FB":
            replies += self.handle("OI")
        return replies


def main():
    parser = argparse.ArgumentParser(description="FT-891 stand-in on a pseudo-terminal")
    parser.add_argument("path", help="where to link the pseudo-terminal")
    parser.add_argument("--id", default="0650", help="the ID that the radio answers")
    args = parser.parse_args()

    master, slave = pty.openpty()
    tty.setraw(slave)
    if os.path.lexists(args.path):
        os.remove(args.path)
    os.symlink(os.ttyname(slave), args.path)

    def stop(*_):
        if os.path.islink(args.path):
            os.remove(args.path)
        sys.exit(0)

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    print("ft891 stand-in on %s" % args.path, flush=True)

    radio = Radio(args.id)
    buffer = ""
    while True:
        buffer += os.read(master, 1024).decode("ascii", "replace")
        while ";" in buffer:
            cmd, buffer = buffer.split(";", 1)
            cmd = cmd.strip()
            if not cmd:
                continue
            print("<< " + cmd, flush=True)
            out = "".join(r + ";" for r in radio.handle(cmd))
            if out:
                os.write(master, out.encode("ascii"))


if __name__ == "__main__":
    main()
