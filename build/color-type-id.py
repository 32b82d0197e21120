#!/usr/bin/env python3
"""Moves the color type of an aapt-built resource package to type id 1 (0x7f01xxxx), where R.java has it.

Debian's aapt refuses any type but attr at id 1 ("First type is not attr!"), so public.xml parks the colors at
type id 9 and this step swaps them with the first type (aapt's empty attr) of resources.arsc. Nothing in res/ refers to a
color by id, so only the type string pool and the type chunks change. Usage: color-type-id.py APK
"""
import struct, sys, zipfile

def patch(arsc):
    b = bytearray(arsc)
    hdr = struct.unpack_from('<H', b, 2)[0]
    pkg = hdr + struct.unpack_from('<I', b, hdr + 4)[0]  # table header, then the global string pool
    pkg_hdr = struct.unpack_from('<H', b, pkg + 2)[0]
    pool = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
    count, _, flags, start = struct.unpack_from('<IIII', b, pool + 8)
    offs = pool + struct.unpack_from('<H', b, pool + 2)[0]

    def name(i):
        p = pool + start + struct.unpack_from('<I', b, offs + 4 * i)[0]
        if flags & 0x100:  # UTF-8: char length, byte length, bytes
            p += 2 if b[p] & 0x80 else 1
            n = b[p]; p += 1
            return b[p:p + n].decode('utf-8')
        n = struct.unpack_from('<H', b, p)[0]
        return b[p + 2:p + 2 + 2 * n].decode('utf-16-le')

    names = [name(i) for i in range(count)]
    k = names.index('color')
    if k == 0:
        return bytes(b)
    a, c = struct.unpack_from('<I', b, offs), struct.unpack_from('<I', b, offs + 4 * k)
    struct.pack_into('<I', b, offs, c[0]); struct.pack_into('<I', b, offs + 4 * k, a[0])
    p = pkg + pkg_hdr
    end = pkg + struct.unpack_from('<I', b, pkg + 4)[0]
    chunks = []
    while p < end:
        typ, _, size = struct.unpack_from('<HHI', b, p)
        if typ in (0x0201, 0x0202):
            chunks.append(p)
        p += size
    if any(b[c + 8] == 1 and struct.unpack_from('<I', b, c + 12)[0] for c in chunks):
        sys.exit('type id 1 holds resources of ' + names[0])
    for c in chunks:  # the two types trade ids, as their names did
        if b[c + 8] in (1, k + 1):
            b[c + 8] = k + 2 - b[c + 8]
    return bytes(b)

apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]
items = [(i, patch(d) if i.filename == 'resources.arsc' else d) for i, d in items]
with zipfile.ZipFile(apk, 'w') as z:
    for i, data in items:
        z.writestr(i, data)
